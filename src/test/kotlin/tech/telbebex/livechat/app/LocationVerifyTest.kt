/*
 * Tests the location and phone-verification bridges of WebViewActivity. FixedGeocoder replaces
 * Geocoder: every lookup returns one fixed address whose locality is the file-level city, and
 * counts itself in geocoded. Both variables are shared top-level state, which the location test
 * resets. The page controller is built without setup; each test calls setup and destroys the page
 * at the end. arg, tap and sim read the last JavaScript callback, press alert-dialog buttons and
 * stage the SIM.
 */
package tech.telbebex.livechat.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.SIM_STATE_ABSENT
import android.telephony.TelephonyManager.SIM_STATE_READY
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Locale
import java.util.concurrent.TimeUnit.SECONDS
import tech.telbebex.livechat.app.app.AppConfig
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.common.WebViewActivity

/**
 * Locality handed out by the fake geocoder; null stands for an address without a city.
 */
private var city: String? = null
/**
 * Counts geocoder calls, so a test can tell whether a lookup ran after denial or destroy.
 */
private var geocoded = 0

@Config(shadows = [LocationVerifyTest.FixedGeocoder::class])
class LocationVerifyTest : AppTest() {
    @Implements(Geocoder::class)
    class FixedGeocoder {
        /**
         * Ignores the coordinates and max, and returns a single address with a fixed province and
         * street.
         */
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int) =
            listOf(Address(Locale.CHINA).apply { adminArea = "广东省"; locality = city; thoroughfare = "深南大道" }).also { geocoded++ }
    }

    /**
     * Moves the main looper clock forward by s seconds, running tasks posted within that window.
     */
    private fun idle(s: Long = 1) = ShadowLooper.idleMainLooper(s, SECONDS)
    private val app get() = RuntimeEnvironment.getApplication()
    private val page by lazy { Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("url", AppData.appConfig!!.homeUrl)) }
    /**
     * For "javascript:ok(\"{…}\")", substringAfter('(') drops the prefix, dropLast(1) drops ')',
     * and the brackets make a JSON array whose first string is the payload; this assumes exactly
     * one argument.
     */
    private fun arg(w: WebViewActivity) = JSONArray("[" + js(w)!!.substringAfter('(').dropLast(1) + "]").getString(0)
    private fun tap(button: Int) = ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
    private fun sim(w: WebViewActivity, state: Int) = shadowOf(w.getSystemService(TelephonyManager::class.java))
        .run { setSimState(state); setLine1Number("13800138000"); setSimOperatorName("中国移动") }
    /**
     * Callback names the bridge calls on completion, cancellation and failure.
     */
    private val req = """{"onComplete":"ok","onCancel":"no","onFailure":"bad"}"""

    @Test
    fun locationIgnoresDenialAndFixesWithoutACityAndStopsOnDestroy() {
        val perms = arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        // Denied first, so startLocation has to request them.
        shadowOf(app).denyPermissions(*perms)
        city = null; geocoded = 0
        // Seeds a GPS fix before the page exists.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            android.location.Location(LocationManager.GPS_PROVIDER).apply { latitude = 22.54; longitude = 114.05; time = 1 })
        val web = page.setup().get()
        val before = js(web)
        web.qtJs!!.startLocation("loc")
        val asked = shadowOf(web).lastRequestedPermission
        // -1 is PERMISSION_DENIED for both entries; the geocoded count of zero below shows that no
        // lookup followed the denial.
        web.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1, -1))
        idle()
        assertEquals(0, geocoded)
        shadowOf(app).grantPermissions(*perms)
        web.qtJs!!.startLocation("loc")
        idle()
        // With permissions granted but no city in the address, nothing is reported to the page
        // yet.
        assertEquals(before, js(web))
        city = "深圳市"
        // Once a city is available, the next second of looper time lets a retried lookup complete
        // and report.
        idle()
        val info = JSONObject(arg(web))
        // "javascript:" is 11 characters, so substring(11, 14) is the callback name "loc".
        assertEquals("loc 深圳市 广东省 深南大道 114.05", "${js(web)!!.substring(11, 14)} ${info["cityOfGPS"]} ${info["provinceOfGPS"]} ${info["street"]} ${info["longitude"]}")
        // After a fix is reported, the location client is released.
        assertNull(web.location.locationClient)
        // With GPS off and the network provider on, the report comes from the network fix.
        shadowOf(app.getSystemService(LocationManager::class.java)).run {
            setProviderEnabled(LocationManager.GPS_PROVIDER, false)
            setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            simulateLocation(android.location.Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 23.13; longitude = 113.26; time = 2 })
        }
        web.qtJs!!.startLocation("loc")
        idle()
        assertEquals(113.26, JSONObject(arg(web))["longitude"])
        city = null
        web.qtJs!!.startLocation("loc")
        idle()
        // Destroyed while a cityless lookup is pending; an unchanged count over the next 5 seconds
        // shows that destroy stops retries.
        page.destroy()
        val n = geocoded
        idle(5)
        assertEquals(n, geocoded)
    }

    @Test
    fun secVerifyCompletesCancelsAndFails() {
        // An app key plus an enabled mob config selects this verification flow.
        AppData.appConfig = AppConfig(homeUrl = AppData.appConfig!!.homeUrl, mobAppKey = "k", mobConfig = AppConfig.MobConfig(true))
        val web = page.setup().get()
        sim(web, SIM_STATE_READY)
        web.qtJs!!.mobVerify(req)
        tap(BUTTON_POSITIVE)
        // substring(11, 13) is the callback name "ok"; the payload carries the SIM operator name
        // and a 64-character token.
        assertEquals("ok 中国移动 64", JSONObject(arg(web)).let { "${js(web)!!.substring(11, 13)} ${it["operator"]} ${it.getString("token").length}" })
        web.qtJs!!.mobVerify(req)
        tap(BUTTON_NEGATIVE)
        // Cancelling calls onCancel with no argument.
        assertEquals("javascript:no()", js(web))
        sim(web, SIM_STATE_ABSENT)
        web.qtJs!!.mobVerify(req)
        // With no SIM ready, no dialog is shown and onFailure receives the exception's string
        // form.
        assertEquals("javascript:bad(\"VerifyException(code=-2, message=no SIM ready)\")", js(web))
        page.destroy()
    }

    @Test
    fun quickLoginCompletesAndFailsOnPrefetchOrBlankToken() {
        val home = AppData.appConfig!!.homeUrl
        // An enabled quick-login config with business id "biz1" selects the other verification
        // path.
        AppData.appConfig = AppConfig(homeUrl = home, quickLogin = AppConfig.QuickLoginConfig(true, "biz1"))
        val web = page.setup().get()
        sim(web, SIM_STATE_READY)
        web.qtJs!!.mobVerify(req)
        tap(BUTTON_POSITIVE)
        // Both tokens are 64 characters, and the confirm dialog is closed afterwards.
        assertEquals("ok 64 64", JSONObject(arg(web)).let { "${js(web)!!.substring(11, 13)} ${it.getString("ydToken").length} ${it.getString("authCode").length}" })
        assertEquals(false, ShadowAlertDialog.getLatestAlertDialog().isShowing)
        sim(web, SIM_STATE_ABSENT)
        web.qtJs!!.mobVerify(req)
        // On this path, failure passes only the message text.
        assertEquals("javascript:bad(\"no SIM ready\")", js(web))
        sim(web, SIM_STATE_READY)
        // Without a business id, the flow fails with a toast, opens no new dialog (the shown count
        // is unchanged) and passes the same text to onFailure.
        AppData.appConfig = AppConfig(homeUrl = home, quickLogin = AppConfig.QuickLoginConfig(true))
        val shown = ShadowAlertDialog.getShownDialogs().size
        web.qtJs!!.mobVerify(req)
        assertEquals("token为空 $shown javascript:bad(\"token为空\")", "${ShadowToast.getTextOfLatestToast()} ${ShadowAlertDialog.getShownDialogs().size} ${js(web)}")
        page.destroy()
    }
}
