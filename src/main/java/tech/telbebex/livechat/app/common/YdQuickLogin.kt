/*
 * Holds the activity and an optional JsBridge for one-tap login; quickLogin is lateinit and throws
 * if it is read before being assigned.
 */
package tech.telbebex.livechat.app.common

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import app.jsbridge.JsBridge
import com.netease.nis.quicklogin.QuickLogin

/** NetEase one-tap login; results go to [callback] */
class YdQuickLogin(val activity: AppCompatActivity, val callback: JsBridge?) : LifecycleObserver {
    lateinit var quickLogin: QuickLogin
}
