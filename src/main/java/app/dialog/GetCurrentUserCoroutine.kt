/*
 * Reloads the current user and, on success, caches it in AppData and syncs the dialog's buyCoin
 * and coin display.
 */
package app.dialog

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.user.GetRequest
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData

class GetCurrentUserCoroutine(
    private val viewModel: DialogViewModel
) {

    suspend fun invoke() {
        val response = ApiProvider.userApi.get(GetRequest())
        if (response.isSuccess) {
            // Failures skip this, leaving the cached user and coins unchanged.
            AppData.currentUser = response.data as User
            viewModel.buyCoin = AppData.currentUser!!.buyCoin
            viewModel.refreshCoins()
            viewModel.refreshCoins()
        }
    }


}
