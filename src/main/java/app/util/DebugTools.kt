/*
 * Links the native API session to the web shell. These helpers copy the API cookies into a WebView
 * cookie store, open WebViewActivity, ask the page bridge to go to recharge, and sign out by
 * clearing the user and both cookie stores.
 */
package app.util

import android.content.Intent
import android.webkit.CookieManager
import app.core.context.AppContextProvider
import okhttp3.HttpUrl.Companion.toHttpUrl
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.common.WebViewActivity

object DebugTools {
    /** hands the API session cookies to the web page at [url] */
    fun syncCookie(url: String, cookieManager: CookieManager) {
        // Only cookies the jar would send to baseUrl are copied, and only as name=value. Domain,
        // path and expiry are dropped, so the WebView keeps them as session cookies for url.
        ApiProvider.cookieJar.loadForRequest(ApiProvider.baseUrl.toHttpUrl()).forEach {
            cookieManager.setCookie(url, "${it.name}=${it.value}")
        }
        cookieManager.flush()
    }

    /** opens [url] in the app's own web shell */
    fun openUrl(url: String, title: String, noQtJs: Boolean) {
        val context = ActivityTracker.currentActivity ?: AppContextProvider.get()
        context.startActivity(Intent(context, WebViewActivity::class.java).apply {
            putExtra("url", url)
            putExtra("title", title)
            putExtra("noQtJs", noQtJs)
            // Without a tracked activity the intent starts from the application context, which
            // needs a new task.
            if (ActivityTracker.currentActivity == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    fun openRecharge() {
        // Does nothing while no bridge is set.
        AppData.qtJs?.evaluateJs("web.toInner", "/recharge")
    }

    fun releaseSession() {
        AppData.currentUser = null
        ApiProvider.clearCookies()
        CookieManager.getInstance().removeAllCookies(null)
    }
}
