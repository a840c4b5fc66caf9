/*
 * Gift-picker callback that sends the chosen gift and count to the current chatter's id through
 * the gift view model, then hides the gift dialog if one exists; chatter must be non-null.
 */
package app.dialog

import app.gift.request.GiftListRequest
import tech.telbebex.livechat.app.api.social.Gift
import tech.telbebex.livechat.app.dialog.VideoDialogActivity

class GiftSendHandler(private val activity: VideoDialogActivity) : (Gift, Int) -> Unit {
    override fun invoke(gift: Gift, count: Int) {
        // count: 赠送的数量
        activity.giftViewModel.sendGift(GiftListRequest(activity.viewModel.chatter!!.id), gift, count)
        activity.giftDialog?.hide()
    }
}
