/*
 * Refetches the current user and, only on success, replaces the cached AppData user; it changes no
 * dialog state.
 */
package app.dialog

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.user.GetRequest
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData

class HangUpCallCoroutine() {

    suspend fun invoke() {
        val response = ApiProvider.userApi.get(GetRequest())
        if (response.isSuccess) {
            AppData.currentUser = response.data as User
        }
    }


}
