/*
 * Action that finishes the given WelcomeActivity when invoked.
 */
package app.jsbridge

import tech.telbebex.livechat.app.other.WelcomeActivity

class CloseWelcomeAction(private val activity: WelcomeActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
