// Stand-in for the QQ SDK's UserInfo (not served): answers with the profile the QQ login result carried.
package com.tencent.connect

import android.content.Context
import com.tencent.connect.auth.QQToken
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONObject

class UserInfo(context: Context, private val token: QQToken) {
    /**
     * Answered here from the profile kept at login, unlike the QQ SDK, which fetches it over the
     * network.
     */
    fun getUserInfo(listener: IUiListener) {
        if (token.accessToken.isNullOrBlank() || token.openId.isNullOrBlank())
            listener.onError(UiError(-1, "no access token or openid", null))
        else listener.onComplete(JSONObject(token.profile.toString()))
    }
}
