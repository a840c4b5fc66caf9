/*
 * Refreshes the app config and the current user in one coroutine, then runs the caller's callback.
 * The config is fetched only when forced or not yet loaded, and a response without data throws
 * with the server's message. Any failure is logged and posted to result as an error, and the
 * callback is then skipped.
 */
package app.login

import androidx.lifecycle.viewModelScope
import app.viewmodel.BaseViewModel
import kotlinx.coroutines.launch
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.user.GetRequest
import tech.telbebex.livechat.app.app.AppData
import timber.log.Timber
import java.io.IOException

/** the web shell's view model: loads the app config and the current user */
class MainActivity : BaseViewModel() {
    fun update(force: Boolean, callback: (() -> Unit)?) {
        viewModelScope.launch {
            try {
                if (force || AppData.appConfig == null) {
                    val config = ApiProvider.userApi.config(GetRequest())
                    AppData.appConfig = config.data ?: throw IOException(config.message)
                }
                val user = ApiProvider.userApi.get(GetRequest()).data
                AppData.currentUser = user
                user?.let { AppData.qtJs?.pushCurrentUser(it) }
                callback?.invoke()
            } catch (e: Exception) {
                Timber.e(e, "update failed")
                result.postValue(Response.error<Any>(msg = e.message))
            }
        }
    }
}
