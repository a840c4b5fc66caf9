package app.dialog

import android.app.Dialog
import app.gift.request.GiftListRequest
import tech.telbebex.livechat.app.api.social.Gift
import tech.telbebex.livechat.app.dialog.VideoDialogActivity

class GiftSendHandler(private val activity: VideoDialogActivity) : (Gift, Int) -> Unit {
    override fun invoke(gift: Gift, count: Int) {
        // count: 赠送的数量
        activity.giftViewModel.sendGift(GiftListRequest(activity.viewModel.chatter!!.id), gift, count)
        val giftDialog: Dialog? = activity.giftDialog
        giftDialog?.hide()
    }
}
