/*
 * Connects QQ sign-in results to the JsBridge. On create it gets SignInViewModel from the shared
 * factory. For each result with protocol 1, it passes the QQUser data to notifyQqSignInSucceed.
 * Activity results go to the Tencent client when one is set.
 */
package tech.telbebex.livechat.app.common

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProvider
import com.tencent.tauth.Tencent
import lib.app.core.feature.base.ViewModelFactories
import app.jsbridge.JsBridge
import app.login.QQUiListener
import app.login.SignInViewModel
import tech.telbebex.livechat.app.api.QQUser
import tech.telbebex.livechat.app.api.Response

/**
 * QQ登录
 */
class SignInQQ(
    private val activity: AppCompatActivity,
    private val qtJs: JsBridge
) : LifecycleObserver {
    var tencent: Tencent? = null
    var listener: QQUiListener? = null
    lateinit var signInViewModel: SignInViewModel

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        signInViewModel = ViewModelProvider(activity, ViewModelFactories.factory)
            .get(SignInViewModel::class.java)
        signInViewModel.result.observe(activity, Observer<Response<*>> { response ->
            if (response.protocol == 1) {
                // The cast assumes protocol 1 results carry a QQUser; any other data type throws
                // ClassCastException.
                qtJs.notifyQqSignInSucceed(response.data as QQUser)
            }
        })
    }

    /**
     * tencent and listener are never assigned in this class, so this returns false until they are
     * set from outside.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        tencent?.onActivityResultData(requestCode, resultCode, data, listener) ?: false
}
