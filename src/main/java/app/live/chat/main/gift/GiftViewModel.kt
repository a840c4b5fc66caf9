/*
 * Loads the gift catalogue and sends gifts through the call API, reporting both through result as
 * protocol 1 and protocol 2. An exception in either coroutine is shown as a toast and does not
 * reach result.
 */
package app.live.chat.main.gift

import androidx.lifecycle.viewModelScope
import app.gift.request.GiftListRequest
import app.util.ToastUtils
import app.viewmodel.BaseViewModel
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.api.social.Gift
import tech.telbebex.livechat.app.api.social.SendGiftRequest
import tech.telbebex.livechat.app.api.user.GetRequest
import tech.telbebex.livechat.app.app.AppData

/** result: protocol 1 the gift list, protocol 2 the Response<SendGiftRequest> of a send */
class GiftViewModel : BaseViewModel() {
    private fun launchSafe(block: suspend CoroutineScope.() -> Unit) =
        viewModelScope.launch(CoroutineExceptionHandler { _, e -> ToastUtils.show(e.message) }, block = block)

    fun loadGiftList() = launchSafe {
        val r = ApiProvider.callApi.giftList(GetRequest())
        // Setting value instead of posting it relies on viewModelScope running on the main thread.
        // A failed load only shows a toast and leaves result unchanged.
        if (r.isSuccess) result.value = Response.protocol(1, r.data) else ToastUtils.show(r.message)
    }

    /**
     * Sends one gift to the call's other party; throws if no user id is stored.
     */
    fun sendGift(call: Call, gift: Gift) = sendGift(GiftListRequest(call.getOtherId(AppData.userId!!)), gift, 1)

    fun sendGift(request: GiftListRequest, gift: Gift, count: Int) = launchSafe {
        result.value = Response.protocol(2, ApiProvider.callApi.sendGift(SendGiftRequest(request.id, gift, count)))
    }
}
