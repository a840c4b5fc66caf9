/*
 * Drives the real launcher flow once, printing where it lands, then replays bridge calls on the
 * resulting page. If the welcome screen shows a dialog instead of finishing, the run prints the
 * dialog's text and stops. Each bridge call is matched by name through reflection and followed by
 * a pause and a looper pass. Any activity it started is then built, or an implicit intent is
 * printed as a hand-off.
 */
package tech.telbebex.livechat.app

import android.app.Activity
import android.content.pm.PackageManager
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.common.WebViewActivity
import tech.telbebex.livechat.app.other.WelcomeActivity

/**
 * The README's run command (not part of the suite): the app from its launcher against the backend
 * stand-in (or without it: -Dapp.backend=off), then the bridge calls given as
 * -Dapp.calls="method(arg);method(arg)", printing each screen.
 */
class AppRun : AppTest() {
    @Test
    fun run() {
        signIn()
        println("callee: ${backend.addUser("主播").id}")
        // Grants every permission the package requests, so no screen stops at a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*RuntimeEnvironment.getApplication().packageManager
            .getPackageInfo(RuntimeEnvironment.getApplication().packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        // Config and base URL are cleared so the launcher must fetch them itself.
        AppData.appConfig = null
        ApiProvider.baseUrl = ""
        if (System.getProperty("app.backend") == "off") backend.stop()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        println("screen: WelcomeActivity")
        await { welcome.isFinishing || ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog()?.let { return println("dialog: ${shadowOf(it).message}") }
        val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
        println("screen: ${top?.javaClass?.simpleName}, url: ${shadowOf(web.binding.webview).lastLoadedUrl}")
        System.getProperty("app.calls").orEmpty().split(';').filter { it.isNotBlank() }.forEach { call ->
            val (name, arg) = Regex("""\s*(\w+)\((.*)\)\s*""").matchEntire(call)!!.destructured
            // The first method with that name is used. Methods taking more than one parameter fail
            // at invoke.
            val method = web.qtJs!!.javaClass.methods.first { it.name == name }
            if (method.parameterCount == 0) method.invoke(web.qtJs) else method.invoke(web.qtJs, arg)
            Thread.sleep(500)
            // await { true } skips its loop and only drains the main looper.
            await { true }
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let {
                if (it.component == null) return@let println("$call -> hand-off: ${it.action} ${it.data}")
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup()
            }
            println("$call -> screen: ${top?.javaClass?.simpleName}, javascript: ${js(web)}, backend calls: ${backend.calls.size}")
        }
    }
}
