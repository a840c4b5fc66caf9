/*
 * Tests WelcomeActivity at startup. With no saved config, it fetches the backend config, sets the
 * API base URL and the h5 URL, and opens WebViewActivity on the home URL. An unreachable backend
 * ends in a retry dialog, and a debuggable build first shows a dialog for editing both URLs. Each
 * test clears ApiProvider.baseUrl, so the welcome screen has to resolve it again.
 */
package tech.telbebex.livechat.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import app.ui.util.BaseUrlBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.common.WebViewActivity
import tech.telbebex.livechat.app.other.WelcomeActivity

class StartTest : AppTest() {
    @Test
    fun startOpensTheHomePageFromTheBackendConfig() {
        // Cleared so the config must be fetched.
        AppData.appConfig = null
        ApiProvider.baseUrl = ""
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        await { welcome.isFinishing }
        assertEquals("http://api.livechat.example/", ApiProvider.baseUrl)
        assertEquals("http://h5.livechat.example/", AppData.h5Url)
        val next = shadowOf(welcome).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)
        assertEquals(AppData.appConfig!!.homeUrl, next.getStringExtra("url"))
        val web = Robolectric.buildActivity(WebViewActivity::class.java, next).setup().get()
        assertEquals(AppData.appConfig!!.homeUrl, shadowOf(web.binding.webview).lastLoadedUrl)
        // The page's bridge is the same object held in AppData.
        assertTrue(web.qtJs === AppData.qtJs)
    }

    @Test
    fun unreachableBackendEndsInTheRetryDialog() {
        // With the backend stopped, the config fetch fails, which leads to the retry dialog.
        backend.stop()
        ApiProvider.baseUrl = ""
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("重试", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        // The negative button gives up and finishes the welcome screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        await { welcome.isFinishing }
    }

    @Test
    fun debugBuildAsksForTheUrlsFirst() {
        ApiProvider.baseUrl = ""
        // Adding the flag value sets the bit only when it is clear beforehand, and here it is.
        RuntimeEnvironment.getApplication().applicationInfo.flags += ApplicationInfo.FLAG_DEBUGGABLE
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Binds the dialog's view so the test can reach its fields.
        val urls = shadowOf(dialog).view.let { BaseUrlBinding(it) }
        // Tapping the local h5 label copies its text into the h5 field.
        urls.tvH5Local.performClick()
        assertEquals(urls.tvH5Local.text.toString(), urls.etH5Url.text.toString())
        urls.etBaseUrl.setText("http://api2.livechat.example/")
        // Accepting stores both edited URLs and lets startup continue, which finishes the welcome
        // screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { welcome.isFinishing }
        assertEquals("http://api2.livechat.example/", ApiProvider.baseUrl)
        assertEquals(urls.tvH5Local.text.toString(), AppData.h5Url)
    }
}
