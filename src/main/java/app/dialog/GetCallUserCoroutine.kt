/*
 * Fetches one user's base data by id and posts it to the view model's result.
 */
package app.dialog

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.user.GetBaseRequest

class GetCallUserCoroutine(
    private val viewModel: DialogViewModel,
    private val userId: String
) {

    suspend fun invoke() {
        val response = ApiProvider.userApi.getBase(GetBaseRequest(userId))
        // The response is rewrapped and tagged with protocol code 5, and postValue allows posting
        // from a background thread.
        viewModel.result.postValue(Response.protocol(5,
            Response(response.code, response.message, response.data)))
    }


}
