/*
 * Asks the server to create a call to a user and opens a call screen on the main thread. Any error
 * or empty result is shown as a toast instead.
 */
package app.util

import android.content.Intent
import app.core.context.AppContextProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.call.CreateCallRequest
import tech.telbebex.livechat.app.call.VideoCallActivity
import tech.telbebex.livechat.app.dialog.VideoDialogActivity

/** Places the call and opens its screen: VideoCallActivity for callType 0, VideoDialogActivity otherwise. */
class PhoneCallCoroutine(private val userId: String, private val callType: Int, unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A thrown error becomes an error Response carrying its message. ensureActive first
        // rethrows if the scope was cancelled, so a cancelled call shows no toast.
        val response = runCatching { ApiProvider.callApi.create(CreateCallRequest(userId, callType)) }
            .getOrElse { scope.ensureActive(); Response.error(msg = it.message) }
        withContext(Dispatchers.Main) {
            val call = response.data
            // Fails when the code is not 0 or data is null; the toast text may be null.
            if (!response.isSuccess || call == null) return@withContext ToastUtils.show(response.message)
            val activity = ActivityTracker.currentActivity
            val context = activity ?: AppContextProvider.get()
            // The screen is chosen from the callType the server returned, not the one requested.
            val screen = if (call.callType == 0) VideoCallActivity::class.java else VideoDialogActivity::class.java
            // The Call travels as JSON in the "call" extra; without a tracked activity the
            // application context needs a new task.
            context.startActivity(Intent(context, screen).putExtra("call", JsonUtils.toJson(call)).apply {
                if (activity == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }
}
