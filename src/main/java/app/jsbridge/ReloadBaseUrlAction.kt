/*
 * Invoking this action calls loadBaseUrl on the held welcome activity.
 */
package app.jsbridge

import tech.telbebex.livechat.app.other.WelcomeActivity

class ReloadBaseUrlAction(private val activity: WelcomeActivity) : () -> Unit {
    override fun invoke() {
        activity.loadBaseUrl()
    }
}
