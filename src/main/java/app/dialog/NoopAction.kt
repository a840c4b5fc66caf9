package app.dialog

/**
 * Shared callback for callers that require an action but need nothing done.
 */
object NoopAction : () -> Unit {
    override fun invoke() {
        // do nothing
    }
}
