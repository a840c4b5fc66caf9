/*
 * Pings the server to keep the dialog's call alive, recording each success time in the view model
 * and posting protocol 7 once failures outlast 30 seconds.
 */
package app.dialog

import java.util.Date

import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.call.KeepAlive
import timber.log.Timber

class KeepAliveCoroutine(
    private val viewModel: DialogViewModel
) {
    
    suspend fun invoke() {
        val keepAlive = ApiProvider.callApi.keepAlive(KeepAlive(viewModel.callId))
        if (keepAlive.isSuccess) {
            // Each success restarts the 30-second grace window.
            viewModel.lastKeepAlive = Date()
        } else {
            // Report the failure only after 30 s without a successful keep-alive
            if (Date().time - viewModel.lastKeepAlive.time >= 30000) {
                Timber.e("保活失败 callId: ${viewModel.callId}")
                ApiLogger.info("保活失败 callId: ${viewModel.callId}")
                // This posts again on every later failed call until a success resets
                // lastKeepAlive.
                viewModel.result.postValue(Response.protocol(7))

            }
        }
    }
}
