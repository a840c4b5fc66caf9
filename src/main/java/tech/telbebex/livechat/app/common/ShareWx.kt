/*
 * Listens for the app's WeChatShare broadcast and reports it to the JsBridge. The receiver is
 * registered on resume, at most once, and unregistered and cleared on destroy.
 */
package tech.telbebex.livechat.app.common

import timber.log.Timber

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.jsbridge.JsBridge

class ShareWx(private val activity: AppCompatActivity, private val qtJs: JsBridge) : LifecycleObserver
{
    private var receiver: ShareReceiver? = null

    fun registerWechatShareReceiver() {
        // This guard keeps repeated onResume calls from registering a second receiver.
        if (receiver == null) {
            val filter = IntentFilter()
            filter.addAction("WeChatShare")
            receiver = ShareReceiver()
            // RECEIVER_NOT_EXPORTED means broadcasts from other apps do not reach this receiver.
            ContextCompat.registerReceiver(
                activity,
                receiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        receiver?.let { activity.unregisterReceiver(it) }
        receiver = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        registerWechatShareReceiver()
    }


    inner class ShareReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("分享朋友圈完成")
            // Broadcasts that arrive while no share request is pending are ignored; otherwise
            // notifyShareResult(false) is called whatever the intent carries.
            if (qtJs.shareRequest == null) {
                return
            }
            qtJs.notifyShareResult(false)
        }
    }
}
