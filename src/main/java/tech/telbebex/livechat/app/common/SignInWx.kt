/*
 * Handles WeChat sign-in for an activity. A receiver registered on resume takes the WeChatCode
 * extra from the WeChatSignIn broadcast and passes it to WxSignInViewModel.signIn. The view
 * model's results with protocol 1 are sent as UserInfo to the JsBridge. The view model is set in
 * onCreate, which must run before any broadcast arrives. The receiver is unregistered on destroy.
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
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProvider
import lib.app.core.feature.base.ViewModelFactories
import app.jsbridge.JsBridge
import lib.app.core.feature.login.WxSignInViewModel
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.wechat.UserInfo

/**
 * 微信登录
 */
class SignInWx(
    private val activity: AppCompatActivity,
    private val qtJs: JsBridge
) : LifecycleObserver {
    private var receiver: WxCodeReceiver? = null
    /**
     * Reading this before onCreate throws UninitializedPropertyAccessException, which is why
     * onCreate must come before the receiver fires.
     */
    lateinit  var signInViewModel: WxSignInViewModel

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        signInViewModel = ViewModelProvider(activity, ViewModelFactories.factory)
            .get(WxSignInViewModel::class.java)
        signInViewModel.result.observe(activity, Observer<Response<*>> { response ->
            if (response.protocol == 1) {
                // The cast assumes protocol 1 results carry UserInfo; results with any other
                // protocol are dropped.
                qtJs.notifyWxSignInSucceed(response.data as UserInfo)
            }
        })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Clearing the field lets a later onResume register a fresh receiver.
        receiver?.let { activity.unregisterReceiver(it) }
        receiver = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // 已注册时不再重复注册
        if (receiver != null) {
            return
        }
        receiver = WxCodeReceiver()
        val filter = IntentFilter()
        filter.addAction("WeChatSignIn")
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(
            activity,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    inner class WxCodeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val code = intent.getStringExtra("WeChatCode")
            // A missing or empty code is logged and dropped, so no sign-in request is made.
            if (null == code || code.isEmpty()) {
                Timber.e("无效code")
                return
            }
            // The outcome comes back through the result LiveData that onCreate observes.
            signInViewModel.signIn(code)
        }
    }


}
