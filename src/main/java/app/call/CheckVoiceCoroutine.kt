/*
 * Sends the current call's id and the given source string to the server's voice-call check, and
 * hands back the raw response.
 */
package app.call

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.call.VoiceCallCheckRequest

class CheckVoiceCoroutine(private val viewModel: CallViewModel, private val src: String) {
    suspend fun run(): Response<Any> {
        val request = VoiceCallCheckRequest(viewModel.callId, src)
        return ApiProvider.callApi.checkVoice(request)
    }
}
