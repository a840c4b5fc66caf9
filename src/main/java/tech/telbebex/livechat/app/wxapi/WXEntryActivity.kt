package tech.telbebex.livechat.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import tech.telbebex.livechat.app.api.WeChat
import tech.telbebex.livechat.app.app.AppData
import timber.log.Timber

/**
 * 微信回调: WeChat hands its answers here; a successful sign-in or share is passed on to
 * SignInWx ("WeChatSignIn") and ShareWx ("WeChatShare").
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the newest delivery.
        setIntent(intent)
        handle(intent)
    }

    // Without a loaded config (a new process) no page is waiting for the answer.
    private fun handle(intent: Intent) {
        if (AppData.appConfig != null) WeChat.api.handleIntent(intent, this)
        // The activity finishes in every case, so it never stays on screen.
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        Timber.d("微信回调 type=%d errCode=%d", resp.type, resp.errCode)
        // Cancelled, denied and failed answers are only logged.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) return
        // Response types other than sign-in and share are ignored.
        val broadcast = when (resp) {
            is SendAuth.Resp -> Intent("WeChatSignIn").putExtra("WeChatCode", resp.code)
            is SendMessageToWX.Resp -> Intent("WeChatShare")
            else -> return
        }
        // setPackage limits delivery to this app's receivers, so the sign-in code is not broadcast
        // to other apps.
        sendBroadcast(broadcast.setPackage(packageName))
    }
}
