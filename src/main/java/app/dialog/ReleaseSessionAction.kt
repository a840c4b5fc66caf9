package app.dialog

import app.tools.DebugTools

object ReleaseSessionAction : () -> Unit {
    override fun invoke() {
        DebugTools.releaseSession()
    }
}
