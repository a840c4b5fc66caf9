/*
 * Initializes MobSDK with the activity and with the key and secret from AppData.appConfig when the
 * activity is created.
 */
package tech.telbebex.livechat.app.common

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.mob.MobSDK
import app.jsbridge.JsBridge
import tech.telbebex.livechat.app.app.AppData

/**
 * MobVerify 库初始化
 */
class MobVerify(
    private val activity: AppCompatActivity,
    val jsBridge: JsBridge
) : LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // appConfig is asserted non-null, so it must be loaded before ON_CREATE reaches this
        // observer, or this throws NullPointerException.
        MobSDK.init(
            activity,
            AppData.appConfig!!.mobAppKey,
            AppData.appConfig!!.mobAppSecret
        )
    }
}
