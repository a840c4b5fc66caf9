// Stand-in for NetEase quick login (not served): answers from the businessId and the device's SIM state, with a login dialog.
package com.netease.nis.quicklogin

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.telephony.TelephonyManager
import com.netease.nis.quicklogin.helper.UnifyUiConfig
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener
import java.security.MessageDigest

class QuickLogin private constructor(private val context: Context, private val businessId: String?) {
    private var config: UnifyUiConfig? = null
    private var page: AlertDialog? = null
    private val tm get() = context.getSystemService(TelephonyManager::class.java)
    @Suppress("DEPRECATION") private val line get() = try { tm?.line1Number.orEmpty() } catch (e: SecurityException) { "" }
    private val token get() = if (businessId.isNullOrBlank()) "" else sha("$businessId:$line")

    fun setUnifyUiConfig(config: UnifyUiConfig) { this.config = config }

    /**
     * Answers at once from the SIM state and the device's own line number, unlike the NetEase SDK,
     * which asks the carrier for the masked number.
     */
    fun prefetchMobileNumber(listener: QuickLoginPreMobileListener) {
        if (tm?.simState != TelephonyManager.SIM_STATE_READY) listener.onGetMobileNumberError(token, "no SIM ready")
        else listener.onGetMobileNumberSuccess(token, mask(line))
    }

    fun onePass(listener: QuickLoginTokenListener) {
        // Needs an Activity context and hashes both tokens locally, unlike the NetEase SDK, which
        // opens its own login page and returns carrier tokens.
        val a = context as? Activity ?: return listener.onGetTokenError(token, "no activity to show the login page")
        val t = token
        page = AlertDialog.Builder(a).setTitle(config?.navigationTitle).setMessage(mask(line))
            .setPositiveButton(config?.loginBtnText ?: "一键登录") { _, _ -> listener.onGetTokenSuccess(t, sha("$t:$line")) }
            .setNegativeButton("取消") { _, _ -> listener.onGetTokenError(t, "user cancelled") }
            .setOnCancelListener { listener.onGetTokenError(t, "user cancelled") }
            .show()
    }

    fun quitActivity() { page?.dismiss(); page = null }

    private fun mask(n: String) = n.filter(Char::isDigit).takeLast(11).let {
        if (it.length > 7) it.take(3) + "*".repeat(it.length - 7) + it.takeLast(4) else it
    }

    private fun sha(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        @JvmStatic
        fun getInstance(context: Context, businessId: String?) = QuickLogin(context, businessId)
    }
}
