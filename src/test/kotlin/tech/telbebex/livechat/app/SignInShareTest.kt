/*
 * Tests QQ and WeChat sign-in and sharing through the web bridge. QQ answers are delivered with
 * callOnActivityResult, using intents built by qq. WeChat answers go through wx, which builds
 * WXEntryActivity, passes it a response and drains the main looper. Each test compares the last
 * JavaScript call before and after, to show which answers reach the page and which are dropped.
 */
package tech.telbebex.livechat.app

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.tauth.Tencent
import kotlinx.coroutines.job
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.common.WebViewActivity
import tech.telbebex.livechat.app.wxapi.WXEntryActivity

class SignInShareTest : AppTest() {
    private val page by lazy { Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("url", AppData.appConfig!!.homeUrl)) }
    private fun arg(w: WebViewActivity) = JSONArray("[" + js(w)!!.substringAfter('(').dropLast(1) + "]").getString(0)
    /**
     * Puts a raw JSON response string where the QQ SDK reads it.
     */
    private fun qq(r: String) = Intent().putExtra(Tencent.EXTRA_RESPONSE, r)
    /** WeChat's part: its answer handed to the app's entry activity */
    private fun wx(resp: BaseResp, errCode: Int = BaseResp.ErrCode.ERR_OK) {
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // The entry activity finishes during setup but still accepts onResp.
        assertTrue(entry.isFinishing)
        // The error code is set on the response before delivery; it defaults to ERR_OK.
        entry.onResp(resp.apply { this.errCode = errCode })
        // Runs work that onResp posts to the main thread, so the page callback is visible on
        // return.
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun auth(code: String) = SendAuth.Resp().apply { this.code = code }

    /** the page asks for a QQ login, the QQ app answers with [result] */
    private fun qqSignIn(w: WebViewActivity, result: Int, data: Intent?) {
        w.qtJs!!.signInByQQ("qqDone")
        // Consumes the started-for-result intent; its request code is used to deliver the answer.
        val r = shadowOf(w).nextStartedActivityForResult
        assertEquals(Tencent.ACTION_LOGIN, r.intent.action)
        shadowOf(w).callOnActivityResult(r.requestCode, result, data)
    }

    @Test
    fun qqSignInAnswersOnlyACompleteLogin() {
        val web = page.setup().get()
        val before = js(web)
        // A cancel, an SDK error (code -6) and a response without openid all leave the page
        // untouched.
        qqSignIn(web, RESULT_CANCELED, null)
        qqSignIn(web, RESULT_OK, Intent().putExtra(Tencent.EXTRA_ERROR_CODE, -6).putExtra(Tencent.EXTRA_ERROR_MSG, "x"))
        qqSignIn(web, RESULT_OK, qq("""{"access_token":"t","expires_in":"90","nickname":"小Q"}"""))
        assertEquals(before, js(web))
        qqSignIn(web, RESULT_OK, qq("""{"access_token":"t","openid":"o1","expires_in":"90","nickname":"小Q","gender":"女","figureurl":"http://f/1"}"""))
        assertTrue(js(web)!!.startsWith("javascript:qqDone("))
        // The page gets openId, nickname, figureurl and gender; the access token and expiry are
        // not passed on.
        assertEquals("""{"openId":"o1","nickname":"小Q","figureurl":"http://f/1","gender":"女"}""", arg(web))
        page.destroy()
    }

    @Test
    fun wxSignInSignsTheCodeInAndDropsAnEmptyOne() {
        val web = page.setup().get()
        web.qtJs!!.signInByWx("wxDone")
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq") })
        // An empty code and a cancelled answer start no coroutine in the sign-in view model and
        // show no toast.
        wx(auth(""))
        wx(auth("c0"), BaseResp.ErrCode.ERR_USER_CANCEL)
        assertTrue(web.signInWx.signInViewModel.viewModelScope.coroutineContext.job.children.none())
        assertEquals(0, ShadowToast.shownToastCount())
        wx(auth("c1"))
        // A valid code signs in on the backend asynchronously; the nickname matches the backend
        // user holding code c1.
        await { js(web)?.startsWith("javascript:wxDone(") == true }
        val u = JSONObject(arg(web))
        assertEquals(backend.users.values.single { it.wxCode == "c1" }.nickname, u.getString("nickname"))
        assertTrue(u.getString("openid").startsWith("o"))
        page.destroy()
    }

    @Test
    fun shareReportsOnlyAPendingRequestQqCancelOrCompleteAndWx() {
        val web = page.setup().get()
        val before = js(web)
        // A QQ share result and a WeChat response that arrive with no share pending reach no
        // callback.
        shadowOf(web).callOnActivityResult(Tencent.REQUEST_QQ_SHARE, RESULT_OK, qq("{}"))
        wx(SendMessageToWX.Resp())
        assertEquals(before, js(web))
        web.qtJs!!.share("""{"platform":"qq","title":"t","url":"http://s/1","onComplete":"ok","onCancel":"no"}""")
        val r = shadowOf(web).nextStartedActivityForResult
        // The shared URL travels as targetUrl in the EXTRA_PARAMS bundle.
        assertEquals("http://s/1", r.intent.getBundleExtra(Tencent.EXTRA_PARAMS)!!.getString("targetUrl"))
        shadowOf(web).callOnActivityResult(r.requestCode, RESULT_CANCELED, null)
        assertEquals("javascript:no()", js(web))
        web.qtJs!!.share("""{"platform":"qq","url":"http://s/1","onComplete":"ok","onCancel":"no"}""")
        // Reuses the first request's code; RESULT_OK calls onComplete.
        shadowOf(web).callOnActivityResult(r.requestCode, RESULT_OK, qq("{}"))
        assertEquals("javascript:ok()", js(web))
        web.qtJs!!.share("""{"platform":"wx","scene":1,"url":"http://s/2","onComplete":"wxOk"}""")
        // This request names no onCancel, so a WeChat cancel leaves the last call unchanged;
        // ERR_OK then calls onComplete.
        wx(SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL)
        assertEquals("javascript:ok()", js(web))
        wx(SendMessageToWX.Resp())
        assertEquals("javascript:wxOk()", js(web))
        page.destroy()
    }
}
