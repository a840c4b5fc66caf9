/*
 * Handles the QQ login reply by reading the access token, openid and expiry from the JSON. These
 * are given to the SignInQQ's Tencent instance, and then the profile is requested with a
 * QQUserInfoListener that posts to the SignInQQ's view model.
 */
package app.login

import timber.log.Timber

import app.core.context.AppContextProvider
import com.tencent.connect.UserInfo
import com.tencent.tauth.UiError
import org.json.JSONObject
import tech.telbebex.livechat.app.common.SignInQQ

class SignInQQListener(private val signInQQ: SignInQQ) : QQUiListener() {
    override fun onCancel() {
        Timber.d("取消了QQ操作")
    }

    override fun onComplete(o: Any?) {
        val jsonObject = o as JSONObject
        val accessToken = jsonObject.optString("access_token")
        val openId = jsonObject.optString("openid")
        val expires = jsonObject.optString("expires_in")
        // If the token or the openid is blank, nothing further happens.
        if (accessToken.isNullOrBlank() || openId.isNullOrBlank()) {
            // 登录失败
            return
        }
        // 获取用户信息
        val tencent = signInQQ.tencent
        // The openid and token must be set before UserInfo is built from qqToken, because the
        // profile request uses them.
        tencent?.setOpenId(openId)
        tencent?.setAccessToken(accessToken, expires)
        val viewModel = signInQQ.signInViewModel
        val info = UserInfo(AppContextProvider.get(), tencent!!.qqToken)
        info.getUserInfo(QQUserInfoListener(viewModel, openId))
    }

    override fun onError(uiError: UiError?) {
        Timber.e(uiError.toString())
    }
}
