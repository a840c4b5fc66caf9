/*
 * Receives the operator auth code at the end of the NetEase quick-login flow started by
 * PreMobileNumberCallback. On error it shows a toast and sends an error Response. On success, with
 * both values present, it sends ydToken and authCode in a MobResult and calls quitActivity.
 */
package app.login

import timber.log.Timber

import app.util.ToastUtils
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.common.YdQuickLogin
import tech.telbebex.livechat.app.js.MobResult

class QuickLoginTokenCallback(private val login: YdQuickLogin) : QuickLoginTokenListener() {
    override fun onGetTokenError(YDToken: String, msg: String) {
        Timber.d("获取运营商授权码失败 msg:$msg")
        ToastUtils.showToast("获取运营商授权码失败")
        login.callback?.handleMobResult(Response.error(msg = msg))
    }

    override fun onGetTokenSuccess(ydToken: String?, authCode: String?) {
        if (ydToken != null && authCode != null) {
            login.callback?.handleMobResult(
                Response.data(
                    MobResult(
                        ydToken = ydToken,
                        authCode = authCode
                    )
                )
            )
            login.quickLogin.quitActivity()
        }
    }
}
