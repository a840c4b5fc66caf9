/*
 * Ends the call through the activity when invoked as a function.
 */
package app.call

class ReturnAction(private val activity: CallActivity) : () -> Unit {
    override fun invoke() {
        activity.stopCall()
    }
}
