/*
 * Parameterless action that calls DebugTools.releaseSession each time it is invoked.
 */
package app.dialog

import app.util.DebugTools

object ReleaseSessionAction : () -> Unit {
    override fun invoke() {
        DebugTools.releaseSession()
    }
}
