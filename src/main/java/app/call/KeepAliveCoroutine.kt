/*
 * Pings the server to keep the current call alive, and records the time of each successful ping in
 * the view model.
 */
package app.call

import java.util.Date
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.call.KeepAlive
import timber.log.Timber

class KeepAliveCoroutine(private val viewModel: CallViewModel) {
    suspend fun run() {
        val keepAlive = KeepAlive(viewModel.callId)
        val response = ApiProvider.callApi.keepAlive(keepAlive)
        if (response.isSuccess) {
            viewModel.lastKeepAlive = Date()
        } else {
            val now = Date()
            // Failures are tolerated until 30000 ms have passed since the last success. For
            // example, a failure 31 s after it logs the call id and posts protocol 7. Every later
            // failure posts again until a ping succeeds.
            if (now.time - viewModel.lastKeepAlive.time >= 30000) {
                Timber.e("保活失败 callId: ${viewModel.callId}")
                ApiLogger.info("保活失败 callId: ${viewModel.callId}")
                viewModel.result.postValue(Response.protocol(7))
            }
        }
    }
}
