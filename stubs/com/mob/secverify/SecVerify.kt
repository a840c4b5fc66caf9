// Stand-in for MobTech SecVerify (not served): answers from MobSDK.init and the device's SIM state, with a one-tap dialog.
package com.mob.secverify

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.telephony.TelephonyManager
import com.mob.MobSDK
import com.mob.secverify.datatype.VerifyResult
import com.mob.secverify.exception.VerifyException
import java.security.MessageDigest

interface ResultCallback<T> {
    fun initCallback(callback: Callback<T>)

    open class Callback<T> {
        internal var complete: CompleteCallback<T>? = null
        internal var failure: ErrorCallback? = null
        fun onComplete(callback: CompleteCallback<T>) { complete = callback }
        fun onFailure(callback: ErrorCallback) { failure = callback }
        internal fun done(data: T) = complete?.onComplete(data)
        internal fun fail(code: Int, msg: String) = failure?.onFailure(VerifyException(code, msg))
    }

    fun interface CompleteCallback<T> { fun onComplete(data: T) }
    fun interface ErrorCallback { fun onFailure(e: VerifyException) }
}

interface VerifyResultCallback {
    fun initCallback(callback: VerifyCallCallback)

    class VerifyCallCallback : ResultCallback.Callback<VerifyResult>() {
        internal var cancel: CancelCallback? = null
        fun onCancel(callback: CancelCallback) { cancel = callback }
    }

    fun interface CancelCallback { fun handle() }
}

object SecVerify {
    // Kotlin lambdas null-check their Void parameter, so completion hands over a real (field-less) Void.
    private val none = Class.forName("sun.misc.Unsafe").let { u ->
        u.getMethod("allocateInstance", Class::class.java)
            .invoke(u.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null), Void::class.java) as Void
    }

    /**
     * Does nothing here; the SecVerify SDK uses it to choose whether pre-verification results are
     * cached.
     */
    @JvmStatic
    fun setUseCache(useCache: Boolean) {}

    @JvmStatic
    fun preVerify(callback: ResultCallback<Void>) {
        val c = ResultCallback.Callback<Void>().also(callback::initCallback)
        val ctx = MobSDK.context
        when {
            ctx == null || MobSDK.appKey.isNullOrBlank() -> c.fail(-1, "MobSDK not initialised")
            sim(ctx) == null -> c.fail(-2, "no SIM ready")
            else -> c.done(none)
        }
    }

    @JvmStatic
    fun verify(callback: VerifyResultCallback) {
        val c = VerifyResultCallback.VerifyCallCallback().also(callback::initCallback)
        val a = MobSDK.context as? Activity ?: return run { c.fail(-1, "no activity to show the authorization page") }
        val tm = sim(a) ?: return run { c.fail(-2, "no SIM ready") }
        // This stub needs phone-number permission and a stored line number; the real SDK gets the
        // number from the carrier over mobile data.
        @Suppress("DEPRECATION") val line = try { tm.line1Number } catch (e: SecurityException) { null }
        if (line.isNullOrBlank()) return run { c.fail(-3, "line number unavailable") }
        val op = tm.simOperatorName.orEmpty()
        val token = sha("$line:${MobSDK.appKey}")
        AlertDialog.Builder(a).setTitle(op).setMessage(mask(line))
            .setPositiveButton("本机号码一键登录") { _, _ -> c.done(VerifyResult(token, sha("$token:$op"), op)) }
            .setNegativeButton("取消") { _, _ -> c.cancel?.handle() }
            .setOnCancelListener { c.cancel?.handle() }
            .show()
    }

    private fun sim(ctx: Context) = ctx.getSystemService(TelephonyManager::class.java)
        ?.takeIf { it.simState == TelephonyManager.SIM_STATE_READY }

    private fun mask(n: String) = n.filter(Char::isDigit).takeLast(11).let {
        if (it.length > 7) it.take(3) + "*".repeat(it.length - 7) + it.takeLast(4) else it
    }

    private fun sha(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
