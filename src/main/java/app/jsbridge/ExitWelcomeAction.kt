/*
 * Invoking this action finishes the WelcomeActivity it holds.
 */
package app.jsbridge

import tech.telbebex.livechat.app.other.WelcomeActivity

class ExitWelcomeAction(private val activity: WelcomeActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
