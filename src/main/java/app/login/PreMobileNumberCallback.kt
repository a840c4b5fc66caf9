/*
 * Handles the phone-number pre-fetch in the NetEase quick-login flow for a YdQuickLogin. On error,
 * or when the token is blank, it sends an error Response to the callback (if one is set) and calls
 * quitActivity. On success it requests the one-pass token with a QuickLoginTokenCallback.
 */
package app.login

import timber.log.Timber

import app.util.ToastUtils
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.common.YdQuickLogin

class PreMobileNumberCallback(private val login: YdQuickLogin) : QuickLoginPreMobileListener() {
    override fun onGetMobileNumberError(ydToken: String?, message: String?) {
        Timber.d("预取号失败 msg:$message")
        login.callback?.handleMobResult(Response.error(msg = message))
        login.quickLogin.quitActivity()
    }

    override fun onGetMobileNumberSuccess(ydToken: String?, mobileNumber: String?) {
        Timber.d("预取号成功 mobileNumber:$mobileNumber")
        if (ydToken.isNullOrBlank()) {
            ToastUtils.showToast("token为空")
            login.callback?.handleMobResult(Response.error(msg = "token为空"))
            login.quickLogin.quitActivity()
            return
        }
        Timber.d("预取号成功 mobileNumber:$mobileNumber")
        login.quickLogin.onePass(QuickLoginTokenCallback(login))
    }
}
