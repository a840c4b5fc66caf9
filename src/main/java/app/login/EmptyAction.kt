/*
 * A shared action that does nothing when invoked.
 */
package app.login

object EmptyAction : () -> Unit {
    override fun invoke() {
    }
}
