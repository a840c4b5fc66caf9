/*
 * Tests WebViewActivity as the app's web shell. It covers the home URL, session cookie and bridge,
 * the keep-alive services and receiver, back handling, request interception, pay-scheme hand-off,
 * error display and copying cookies to the API client. It also covers call replies on resume, the
 * message bus and the one-pixel screen shown while the screen is off. request builds the minimal
 * WebResourceRequest that the client calls take.
 */
package tech.telbebex.livechat.app

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.view.View
import app.keepalive.KeepAliveReceiver
import app.message.MessageBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import tech.telbebex.livechat.app.common.WebViewActivity
import tech.telbebex.livechat.app.keepalive.GrayService
import tech.telbebex.livechat.app.keepalive.OnePixelActivity
import tech.telbebex.livechat.app.keepalive.WhiteService
import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl

class WebShellTest : AppTest() {
    @Test
    fun homePageGetsTheBridgeTheSessionAndKeepAlive() {
        signIn()
        val web = web()
        assertEquals(AppData.appConfig!!.homeUrl, shadowOf(web.binding.webview).lastLoadedUrl)
        // After signIn, the home URL carries the blm_token session cookie.
        assertTrue(CookieManager.getInstance().getCookie(AppData.appConfig!!.homeUrl).contains("blm_token="))
        // File URLs may not reach other file or web origins.
        assertFalse(web.binding.webview.settings.run { allowFileAccessFromFileURLs || allowUniversalAccessFromFileURLs })
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The services start in this order; each nextStartedService consumes one.
        assertEquals(WhiteService::class.java.name, app.nextStartedService.component!!.className)
        assertEquals(GrayService::class.java.name, app.nextStartedService.component!!.className)
        assertTrue(app.registeredReceivers.any { it.broadcastReceiver is KeepAliveReceiver })
        // With a bridge present, back is passed to the page as web.goBack instead of finishing.
        web.onBackPressed()
        assertEquals("javascript:web.goBack()", js(web))
        Robolectric.buildActivity(WebViewActivity::class.java, web.intent).setup()
        // Building a second page leaves AppData.qtJs pointing at the first page's bridge.
        assertTrue(AppData.qtJs === web.qtJs)
    }

    @Test
    fun emptyUrlClosesAndNoQtJsPagesUseTheirHistory() {
        assertTrue(web("").isFinishing)
        // Without a bridge and with no history, back finishes the page.
        val page = web("http://pay.example/", noQtJs = true)
        assertNull(page.qtJs)
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun pageClientServesFilesHandsOffPaySchemesAndShowsErrors() {
        val web = web()
        val client = shadowOf(web.binding.webview).webViewClient
        val file = File(Environment.getExternalStorageDirectory(), "a.jpg").apply { writeText("jpg") }
        // A qtappfile URL embedding a file URI is served from external storage; a file in the app
        // cache dir is not served.
        val served = client.shouldInterceptRequest(web.binding.webview, request("http://qtappfile/${Uri.fromFile(file)}"))
        assertEquals("jpg", served!!.data.reader().readText())
        val private = File(web.cacheDir, "a.jpg").apply { writeText("private") }
        assertNull(client.shouldInterceptRequest(web.binding.webview, request("http://qtappfile/${Uri.fromFile(private)}")))
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // An alipays URL is taken over; with no app to open it, the page toasts and finishes.
        assertTrue(client.shouldOverrideUrlLoading(web.binding.webview, request("alipays://pay?x=1")))
        assertEquals("请安装支付宝", ShadowToast.getTextOfLatestToast())
        assertTrue(web.isFinishing)
        // Error code -2 shows the error view with the not-found text.
        client.onReceivedError(web.binding.webview, -2, "x", "http://h5.livechat.example/")
        assertEquals(View.VISIBLE, web.binding.tvError.visibility)
        assertEquals("404，页面不存在", web.binding.tvError.text)
        CookieManager.getInstance().setCookie("http://h5.livechat.example/", "blm_token=t1")
        // onPageFinished copies blm_token from the h5 host into ApiProvider's cookie jar for the
        // API base URL.
        client.onPageFinished(web.binding.webview, "http://h5.livechat.example/")
        assertEquals("t1", ApiProvider.cookieJar.loadForRequest(ApiProvider.baseUrl.toHttpUrl()).single().value)
    }

    @Test
    fun resumeAnswersAnIncomingCallAndPauseStartsTheBackgroundTimer() {
        val controller = Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("url", AppData.appConfig!!.homeUrl)).setup()
        // A pending start of type 1 with call id c9; pause starts MyApp.timer, and resume plus 20
        // ms replies to that call on the page.
        AppData.startExtra = AppData.StartExtra(1, """{"id":"c9","callType":1}""")
        controller.pause()
        assertNotNull(MyApp.timer)
        controller.resume()
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        assertEquals("javascript:web.replyAudioCall(\"c9\")", js(controller.get()))
    }

    @Test
    fun onMessageReachesTheListenersAndBadJsonIsDropped() {
        val got = mutableListOf<Response<Any?>>()
        // The listener is removed afterwards so it does not leak into other tests; the non-JSON
        // message never reaches it.
        MessageBus.listeners += { got += it }
        val bridge = web().qtJs!!
        bridge.onMessage("""{"protocol":6,"data":"http://gift.svga"}""")
        bridge.onMessage("not json")
        MessageBus.listeners.clear()
        assertEquals(1, got.size)
        assertEquals(6, got[0].protocol)
        assertEquals("http://gift.svga", got[0].data)
    }

    @Test
    fun keepAliveReceiverShowsTheOnePixelPageWhileTheScreenIsOff() {
        val web = web()
        val receiver = KeepAliveReceiver()
        // Screen off starts OnePixelActivity; screen on finishes it and starts a home intent.
        receiver.onReceive(web, Intent(Intent.ACTION_SCREEN_OFF))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val onePixel = app.nextStartedActivity
        assertEquals(ComponentName(web, OnePixelActivity::class.java), onePixel.component)
        val pixel = Robolectric.buildActivity(OnePixelActivity::class.java, onePixel).setup().get()
        receiver.onReceive(web, Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(pixel.isFinishing)
        assertTrue(app.nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        val before = app.registeredReceivers.count { it.broadcastReceiver is KeepAliveReceiver }
        // Creating and destroying another page leaves the number of registered KeepAliveReceivers
        // unchanged.
        Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("url", "http://h5.livechat.example/a")).setup().destroy()
        assertEquals(before, app.registeredReceivers.count { it.broadcastReceiver is KeepAliveReceiver })
    }

    /**
     * Only the URL varies; every request is a main-frame GET without headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
