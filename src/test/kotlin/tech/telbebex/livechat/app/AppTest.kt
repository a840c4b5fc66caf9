package tech.telbebex.livechat.app

import android.content.Intent
import android.os.Looper
import app.util.ActivityTracker
import backend.BackendServer
import backend.User as BackendUser
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppConfig
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.common.WebViewActivity

/** the backend stand-in behind the JVM proxy, and the app's global state reset for each test */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: BackendServer
    lateinit var user: BackendUser

    @Before
    fun startBackend() {
        backend = BackendServer().start().useAsProxy()
        user = backend.addUser("我", coins = 100, paper = 1)
        ApiProvider.baseUrl = "http://api.livechat.example/"
        // Static state survives between tests in one JVM, so cookies, config, user, bridge and
        // start extra are reset here.
        ApiProvider.clearCookies()
        AppData.appConfig = AppConfig(homeUrl = "http://h5.livechat.example/index.html", wxAppId = "wx1", qqAppId = "qq1")
        AppData.currentUser = null
        AppData.qtJs = null
        AppData.startExtra = null
    }

    @After
    fun stopBackend() = backend.stop()

    /** signs [user] in as the page would: the session cookie on the API host, and the current user */
    fun signIn() {
        ApiProvider.setCookie("blm_token=${backend.tokenFor(user.id)}")
        AppData.currentUser = User(user.id, user.nickname, null, user.buyCoin, user.paper)
    }

    /** runs the main looper until [done] or 5 s */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            // Throws after 5 s. done() is checked before each idle.
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // One more drain after done(), so work it posted has also run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun web(url: String = AppData.appConfig!!.homeUrl, noQtJs: Boolean = false): WebViewActivity =
        Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("url", url).putExtra("noQtJs", noQtJs)).setup().get()

    /** the JavaScript the activity's page was last given */
    fun js(activity: WebViewActivity): String? {
        // Drains the main looper first, so posted JavaScript has been evaluated.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity.binding.webview).lastEvaluatedJavascript
    }

    val top get() = ActivityTracker.currentActivity
}
