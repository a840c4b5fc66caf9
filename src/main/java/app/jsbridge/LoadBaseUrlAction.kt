/*
 * Action that calls the welcome activity's loadBaseUrl when invoked.
 */
package app.jsbridge

import tech.telbebex.livechat.app.other.WelcomeActivity

class LoadBaseUrlAction(private val activity: WelcomeActivity) : () -> Unit {
    override fun invoke() {
        activity.loadBaseUrl()
    }
}
