/*
 * Runnable that sets the activity's preprocessor ready flag; it throws if preprocessor is null.
 */
package app.dialog

import tech.telbebex.livechat.app.dialog.VideoDialogActivity

class FaceUnityEnabler(private val activity: VideoDialogActivity) : Runnable {
    override fun run() {
        activity.preprocessor!!.ready = true
    }
}
