/*
 * Reloads the current user from the server and stores it in shared app data. A failed request
 * leaves the stored user unchanged.
 */
package app.call

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.user.GetRequest
import tech.telbebex.livechat.app.app.AppData

class HangUpCallCoroutine {
    suspend operator fun invoke() {
        val request = GetRequest()
        val response = ApiProvider.userApi.get(request)
        if (response.isSuccess) {
            AppData.currentUser = response.data
        }
    }
}
