/*
 * Fetches a user's base profile by id and posts it to the view model's result stream.
 */
package app.call

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.user.GetBaseRequest

class GetCallUserCoroutine(private val viewModel: CallViewModel, private val userId: String) {
    suspend fun run() {
        val request = GetBaseRequest(userId)
        val response = ApiProvider.userApi.getBase(request)
        // The reply is wrapped as protocol 5, keeping the original code, message and data, so
        // observers receive failures as well as successes.
        viewModel.result.postValue(Response.protocol(5, Response(response.code, response.message, response.data)))
    }
}
