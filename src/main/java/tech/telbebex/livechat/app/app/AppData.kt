/*
 * Process-wide session state: config, user, web shell objects and the start extra. Beauty settings
 * are stored as JSON in the app preferences.
 */
package tech.telbebex.livechat.app.app

import android.webkit.WebView
import app.jsbridge.JsBridge
import app.util.JsonUtils
import tech.telbebex.livechat.app.api.user.User

object AppData {
    var appConfig: AppConfig? = null
    var currentUser: User? = null
    /**
     * Null while no user is signed in.
     */
    val userId get() = currentUser?.id
    var h5Url = ""
    var qtJs: JsBridge? = null
    var currentQtJs: JsBridge? = null
    var webView: WebView? = null
    /** what a notification started the app with; type 1 is an incoming call */
    var startExtra: StartExtra? = null

    var beautySetting: BeautySetting?
        get() = MyApp.prefs().getString("beautySetting", null)?.let { JsonUtils.fromJson(it, BeautySetting::class.java) }
        set(value) = MyApp.prefs().edit().putString("beautySetting", value?.let { JsonUtils.toJson(it) }).apply()

    class StartExtra(val type: Int, val json: String)
    /**
     * Defaults apply to fields missing from the stored JSON.
     */
    class BeautySetting(val blur: Float = 0.7f, val white: Float = 0.5f, val red: Float = 0.5f, val thinFace: Float = 0f, val bigEye: Float = 0f)
}
