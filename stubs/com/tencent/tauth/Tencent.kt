// Stand-in for the QQ SDK (not served): login and share open the QQ app's screens and read its activity results.
package com.tencent.tauth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tencent.connect.auth.QQToken
import org.json.JSONException
import org.json.JSONObject

interface IUiListener {
    fun onComplete(o: Any?)
    fun onError(uiError: UiError?)
    fun onCancel()
}

class UiError(@JvmField val errorCode: Int, @JvmField val errorMessage: String?, @JvmField val errorDetail: String?) {
    override fun toString() = "UiError(code=$errorCode, message=$errorMessage, detail=$errorDetail)"
}

class Tencent private constructor(private val appId: String) {
    val qqToken = QQToken()
    private var pending: IUiListener? = null
    private var pendingCode = 0

    fun logout(context: Context) = qqToken.clear()

    fun login(activity: Activity, scope: String, listener: IUiListener?) =
        start(activity, ACTION_LOGIN, REQUEST_LOGIN, listener) { putExtra(EXTRA_SCOPE, scope) }

    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener) {
        start(activity, ACTION_SHARE, REQUEST_QQ_SHARE, listener) { putExtra(EXTRA_PARAMS, params) }
    }

    private fun start(a: Activity, action: String, code: Int, l: IUiListener?, f: Intent.() -> Unit): Int {
        pending = l
        pendingCode = code
        return try {
            a.startActivityForResult(Intent(action).putExtra(EXTRA_APP_ID, appId).apply(f), code); 0
        } catch (e: ActivityNotFoundException) {
            // Without an activity for the action, this stub only reports an error, whereas the QQ
            // SDK can fall back to a web login page.
            pending = null
            l?.onError(UiError(-1, "QQ app not available", e.message)); -1
        }
    }

    fun setOpenId(openId: String) { qqToken.openId = openId }

    /**
     * The expiresIn argument is ignored in this stub, while the QQ SDK keeps the token's expiry
     * along with it.
     */
    fun setAccessToken(token: String, expiresIn: String) { qqToken.accessToken = token }

    fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean {
        if (requestCode != pendingCode) return false
        pendingCode = 0
        val l = listener ?: pending
        pending = null
        if (l == null) return true
        if (resultCode == Activity.RESULT_CANCELED) l.onCancel()
        else if (data?.hasExtra(EXTRA_ERROR_CODE) == true) l.onError(UiError(
            data.getIntExtra(EXTRA_ERROR_CODE, -1), data.getStringExtra(EXTRA_ERROR_MSG), data.getStringExtra(EXTRA_ERROR_DETAIL)))
        else {
            val r = data?.getStringExtra(EXTRA_RESPONSE)
            val json = try { JSONObject(r ?: "") } catch (e: JSONException) { null }
            if (json == null) l.onError(UiError(-4, "invalid response", r))
            else {
                if (requestCode == REQUEST_LOGIN) qqToken.keepProfile(json)
                l.onComplete(json)
            }
        }
        return true
    }

    companion object {
        const val REQUEST_LOGIN = 7101
        const val REQUEST_QQ_SHARE = 7102
        const val ACTION_LOGIN = "com.tencent.mobileqq.action.AUTH"
        const val ACTION_SHARE = "com.tencent.mobileqq.action.SHARE"
        const val EXTRA_APP_ID = "app_id"
        const val EXTRA_SCOPE = "scope"
        const val EXTRA_PARAMS = "params"
        const val EXTRA_RESPONSE = "key_response"
        const val EXTRA_ERROR_CODE = "key_error_code"
        const val EXTRA_ERROR_MSG = "key_error_msg"
        const val EXTRA_ERROR_DETAIL = "key_error_detail"

        @JvmStatic
        fun createInstance(appId: String, context: Context) = Tencent(appId)
    }
}
