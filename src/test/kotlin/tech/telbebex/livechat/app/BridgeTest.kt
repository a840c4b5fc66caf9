/*
 * Checks the page-facing bridge of WebViewActivity. Each query answers by evaluating
 * javascript:cb(...) with its result, which js() reads back after idling the main looper. Each
 * command is checked through its effect on dialogs, started intents, the window, preferences or
 * the session. Every test builds a fresh page with web(), on top of the base class's reset state.
 */
package tech.telbebex.livechat.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.webkit.CookieManager
import app.util.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.io.File

class BridgeTest : AppTest() {
    @Test
    fun infoCallsAnswerThePage() {
        signIn()
        val web = web()
        val bridge = web.qtJs!!
        bridge.getAppInfo("cb")
        // The answer is a call to the given callback name and includes the package name.
        assertTrue(js(web)!!.startsWith("javascript:cb(") && js(web)!!.contains(web.packageName))
        bridge.getDeviceInfo("cb")
        assertTrue(js(web)!!.contains("sdkInt"))
        bridge.getCurrentUser("cb")
        assertTrue(js(web)!!.contains(user.id))
        bridge.getVersion("cb")
        assertEquals("javascript:cb(\"1.0.0\")", js(web))
        bridge.getStatusBarHeight("cb")
        assertTrue(js(web)!!.matches(Regex("""javascript:cb\("\d+"\)""")))
    }

    @Test
    fun cacheSizeIsCountedInUnitsAndCleared() {
        val web = web()
        val bridge = web.qtJs!!
        // Both cache directories are emptied first so the sizes below are exact.
        web.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        web.externalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
        File(web.cacheDir, "a").writeBytes(ByteArray(100))
        bridge.getCacheSize("cb")
        assertEquals("javascript:cb(\"100 Byte\")", js(web))
        // 100 + 1948 = 2048 bytes prints as 2.00KB, with two decimals.
        File(web.cacheDir, "b").writeBytes(ByteArray(2048 - 100))
        bridge.getCacheSize("cb")
        assertEquals("javascript:cb(\"2.00KB\")", js(web))
        // Adding 3 MiB gives 3,147,776 bytes, about 3.002 MB, which prints as 3.00MB.
        File(web.cacheDir, "c").writeBytes(ByteArray(3 * 1024 * 1024))
        bridge.getCacheSize("cb")
        assertEquals("javascript:cb(\"3.00MB\")", js(web))
        // clearCache answers with the size left afterwards.
        bridge.clearCache("cb")
        assertEquals("javascript:cb(\"0 Byte\")", js(web))
    }

    @Test
    fun clipboardRoundTripsAndBlankIsEmpty() {
        val web = web()
        val bridge = web.qtJs!!
        // With no clip, and also with a blank one, the callback gets no argument at all.
        bridge.getClip("cb")
        assertEquals("javascript:cb()", js(web))
        bridge.setClip("  ")
        bridge.getClip("cb")
        assertEquals("javascript:cb()", js(web))
        bridge.setClip("邀请码 42")
        bridge.getClip("cb")
        assertEquals("javascript:cb(\"邀请码 42\")", js(web))
        assertEquals("邀请码 42", (web.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun pageCommandsActOnTheApp() {
        val web = web()
        val bridge = web.qtJs!!
        bridge.onReady()
        bridge.alert("hi")
        assertEquals("hi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        bridge.openSettings()
        // nextStartedActivity removes the intent it returns, so the next check reads the following
        // start.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(web).nextStartedActivity.action)
        bridge.requestBatteryWhiteList()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(web).nextStartedActivity.action)
        // Once the shadow power manager reports the app as exempt, the same call shows a dialog.
        shadowOf(web.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager).setIgnoringBatteryOptimizations(web.packageName, true)
        bridge.requestBatteryWhiteList()
        assertEquals("已加入电池白名单", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        bridge.setStatusBar("dark")
        // The main looper is idled so any posted status-bar change has run before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(androidx.core.view.WindowCompat.getInsetsController(web.window, web.window.decorView).isAppearanceLightStatusBars)
        // load fills apkInfo first, so the !! below has a value to read.
        app.ApkInfoHolder.load(web)
        bridge.clearInstallInfo()
        assertTrue(MyApp.prefs().getBoolean("INSTALLED", false))
        assertEquals("", app.ApkInfoHolder.apkInfo!!.installInfo)
        bridge.close()
        assertTrue(web.isFinishing)
    }

    @Test
    fun setCurrentUserSwitchesTheSessionAndEmptyClearsIt() {
        val web = web()
        val bridge = web.qtJs!!
        signIn()
        AppData.currentUser = null
        CookieManager.getInstance().removeAllCookies(null)
        bridge.setCurrentUser(JsonUtils.toJson(mapOf("id" to user.id)))
        val pageToken = backend.tokenFor(user.id)
        // The page's token is set on the H5 host only, and the next call must carry it into the
        // API cookie jar.
        CookieManager.getInstance().setCookie("http://h5.livechat.example", "blm_token=$pageToken")
        bridge.setCurrentUser(JsonUtils.toJson(mapOf("id" to user.id, "nickname" to "我", "buyCoin" to 1)))
        assertEquals(user.id, AppData.currentUser!!.id)
        assertEquals(pageToken, ApiProvider.cookieJar.loadForRequest(ApiProvider.baseUrl.toHttpUrl()).single().value)
        await { js(web)?.startsWith("javascript:web.setCurrentUser(") == true }
        // The page is told 100 coins, the backend's value, rather than the 1 sent here. The quotes
        // are escaped because the JSON is passed as a string.
        assertTrue(js(web)!!.contains("\\\"buyCoin\\\":100"))
        // An empty string clears both the current user and the API cookies.
        bridge.setCurrentUser("")
        assertNull(AppData.currentUser)
        assertTrue(ApiProvider.cookieJar.loadForRequest(ApiProvider.baseUrl.toHttpUrl()).isEmpty())
    }
}
