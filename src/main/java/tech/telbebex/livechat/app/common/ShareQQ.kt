/*
 * Sets up QQ sharing for an activity. On create it makes the Tencent client from the app config,
 * unless one is already set. It then wraps that client and a new ShareQQListener in a ShareHelper.
 * QQ activity results are handed back to the client through onActivityResult.
 */
package tech.telbebex.livechat.app.common

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.tencent.tauth.Tencent
import app.jsbridge.JsBridge
import app.login.QQUiListener
import app.login.ShareQQListener
import lib.app.core.feature.share.ShareHelper
import tech.telbebex.livechat.app.app.AppData

/**
 * QQ共享
 */
class ShareQQ(
    private val activity: AppCompatActivity,
    val jsBridge: JsBridge
) : LifecycleObserver {
    var tencent: Tencent? = null
    var listener: QQUiListener? = null
    var shareHelper:ShareHelper? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        if (tencent == null) {
            tencent = AppData.appConfig!!.createTencent()
        }
        listener = ShareQQListener(this)
        shareHelper = ShareHelper(tencent!!, listener!!)
    }

    /**
     * Returns false while tencent is still null, for example before onCreate; otherwise returns
     * what the Tencent SDK reports.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        tencent?.onActivityResultData(requestCode, resultCode, data, listener) ?: false
}
