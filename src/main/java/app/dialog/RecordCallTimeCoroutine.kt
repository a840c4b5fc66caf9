/*
 * Uploads the call's start and end times for the view model's callId.
 */
package app.dialog

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.call.CallRecordTime

class RecordCallTimeCoroutine(
    private val viewModel: DialogViewModel
) {

    suspend fun invoke() {
        // Skips the upload unless both times are set, which the !! below rely on.
        if (viewModel.startTime != null && viewModel.endTime != null) {
            ApiProvider.callApi.recordTime(CallRecordTime(
                viewModel.callId,
                viewModel.startTime!!,
                viewModel.endTime!!
            ))
        }

    }
}
