package tech.telbebex.livechat.app.common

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
internal class SignInQQ(
    private val activity: AppCompatActivity,
    private val qtJs: JsBridge
) : LifecycleObserver {
    var tencent: Tencent? = null
    var listener: QQUiListener? = null
    var viewModel: SignInViewModel? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // The view model is scoped to the activity, and the observer is removed automatically when
        // the activity is destroyed.
        viewModel = ViewModelProvider(activity, ViewModelFactories.factory)
            .get(SignInViewModel::class.java)
        viewModel!!.result.observe(activity, Observer<Response> { response ->
            if (response.protocol == 1) {
                qtJs.notifyQqSignInSucceed(response.data as QQUser)
            }
        })
    }
}
