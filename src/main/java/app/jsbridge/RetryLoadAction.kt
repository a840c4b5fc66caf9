/*
 * Invoking this action triggers the welcome activity's loadBaseUrl again.
 */
package app.jsbridge

import tech.telbebex.livechat.app.other.WelcomeActivity

class RetryLoadAction(private val activity: WelcomeActivity) : () -> Unit {
    override fun invoke() {
        activity.loadBaseUrl()
    }
}
