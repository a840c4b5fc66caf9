/*
 * Ends the active call, then asks the embedded web layer to open the account page.
 */
package app.call

import tech.telbebex.livechat.app.app.AppData

class AccountPageAction(private val activity: CallActivity) : () -> Unit {
    override fun invoke() {
        activity.stopCall()
        AppData.qtJs?.evaluateJs("web.toInner", "/account")
    }
}
