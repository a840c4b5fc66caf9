package app.dialog

import app.util.WebPageUtils

object ReleaseSessionAction : () -> Unit {
    override fun invoke() {
        WebPageUtils.releaseSession()
    }
}
