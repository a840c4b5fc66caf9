/*
 * Exchanges a WeChat authorization code for the user's WeChat profile.
 */
package lib.app.core.feature.login

import androidx.lifecycle.viewModelScope
import app.util.ToastUtils
import app.viewmodel.BaseViewModel
import kotlinx.coroutines.launch
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.user.WxSignInRequest
import timber.log.Timber

class WxSignInViewModel : BaseViewModel() {
    fun signIn(code: String) {
        viewModelScope.launch {
            try {
                val response = ApiProvider.userApi.wxSignIn(WxSignInRequest(code))
                // Success posts protocol 1 with the UserInfo to result; a server error only shows
                // its message.
                if (response.isSuccess) result.postValue(Response.protocol(1, response.data)) else ToastUtils.show(response.message)
            } catch (e: Exception) {
                // Exceptions are only logged, so observers of result get nothing.
                Timber.e(e, "wx sign in failed")
            }
        }
    }
}
