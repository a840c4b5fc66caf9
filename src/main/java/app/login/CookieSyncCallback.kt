package app.login

import android.webkit.CookieManager
import app.util.DebugTools
import tech.telbebex.livechat.app.app.AppData

/** after a user update: the API session goes to the home page's cookies, then [next] runs */
class CookieSyncCallback(private val next: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        // Needs appConfig loaded; the cookies are synced before next runs.
        DebugTools.syncCookie(AppData.appConfig!!.homeUrl, CookieManager.getInstance())
        next?.invoke()
    }
}
