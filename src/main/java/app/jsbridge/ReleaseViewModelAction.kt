/*
 * Action that calls release on the welcome activity's view model when invoked.
 */
package app.jsbridge

import tech.telbebex.livechat.app.other.WelcomeActivity

class ReleaseViewModelAction(private val activity: WelcomeActivity) : () -> Unit {
    override fun invoke() {
        activity.viewModel.release()
    }
}
