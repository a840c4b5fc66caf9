/*
 * Singleton action whose invoke does nothing, for callbacks that need a no-op.
 */
package app.jsbridge

object ReturnUnitAction : () -> Unit {
    override fun invoke() {

    }
}
