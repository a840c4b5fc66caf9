/*
 * Reloads the signed-in user from the server. On success it replaces the shared current user,
 * copies its buyCoin into the view model, and refreshes the coin state.
 */
package app.call

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.user.GetRequest
import tech.telbebex.livechat.app.app.AppData

class GetCurrentUserCoroutine(private val viewModel: CallViewModel) {
    suspend fun run() {
        val request = GetRequest()
        val response = ApiProvider.userApi.get(request)
        if (response.isSuccess) {
            AppData.currentUser = response.data

            // The !! throws if a successful response carried no data. A failed request leaves
            // everything untouched.
            viewModel.buyCoin = AppData.currentUser!!.buyCoin
            viewModel.refreshCoins()
            viewModel.refreshCoins()
        }
    }
}
