/*
 * Sends the current call's id and an image URL to the server's video-call check, and returns the
 * server's response unchanged to the suspending caller.
 */
package app.call

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.call.VideoCallCheckRequest

class CheckVideoCoroutine(private val viewModel: CallViewModel, private val imageUrl: String) {
    suspend fun run(): Response<Any> {
        val request = VideoCallCheckRequest(viewModel.callId, imageUrl)
        return ApiProvider.callApi.checkVideo(request)
    }
}
