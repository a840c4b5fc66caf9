/*
 * Reports a failed response: most errors get a toast, and code 401 gets a non-cancelable re-login
 * dialog. Successful responses are ignored.
 */
package app.live.chat.main.util

import android.app.Activity
import app.dialog.AlertDialogBuilder
import app.dialog.NoopAction
import app.dialog.ReleaseSessionAction
import app.util.ToastUtils
import tech.telbebex.livechat.app.api.Response

object ResponseHandler {
    /** the backend's code for a session that has expired */
    const val SESSION_EXPIRED = 401

    fun handle(activity: Activity, response: Response<*>) {
        if (response.isSuccess) return
        if (response.code != SESSION_EXPIRED) return ToastUtils.show(response.message)
        AlertDialogBuilder(activity).apply {
            setTitle("登录已过期")
            setMessage(response.message ?: "请重新登录")
            setCancelable(false)
            setPositiveButton("重新登录", ReleaseSessionAction)
            // The negative button keeps its default cancel label and runs NoopAction.
            setNegativeButton(onClick = NoopAction)
        }.show()
    }
}
