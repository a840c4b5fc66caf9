/*
 * Hand-written bindings for the call screens and the gift grid cell. Each binding looks up its
 * views once in the constructor and maps a variable id to a field. setVariable returns true only
 * for the id a class handles, and executePendingBindings pushes the held value to the views. The
 * video call binding also wires its chat and gift buttons, and it ends the call when its view
 * model is marked exited.
 */
package app.live.chat.main.databinding

import android.content.ContextWrapper
import android.view.View
import android.widget.Chronometer
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import androidx.databinding.ViewDataBinding
import app.call.CallActivity
import app.call.CallViewModel
import app.live.chat.main.base.BaseViewModelProvider
import app.live.chat.main.gift.GiftViewModel
import app.live.chat.main.util.KeyboardUtils
import com.bumptech.glide.Glide
import tech.telbebex.livechat.app.BR
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.api.social.Gift

/**
 * Walks the context and its wrapped base contexts until it finds the call activity. It throws if
 * the view is not inside one.
 */
private val View.callActivity
    get() = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<CallActivity>().first()

class ActivityVideoCallBinding(root: View) : ViewDataBinding(root) {
    val flRemoteVideo: FrameLayout = root.findViewById(R.id.fl_remote_video)
    val flLocalVideo: FrameLayout = root.findViewById(R.id.fl_local_video)
    val timerConnect: Chronometer = root.findViewById(R.id.timer_connect)
    val lvChat: ListView = root.findViewById(R.id.lv_chat)
    val llBtn: View = root.findViewById(R.id.ll_btn)
    val btnChat: View = root.findViewById(R.id.btn_chat)
    val btnGift: View = root.findViewById(R.id.btn_gift)
    val btnHangUp: View = root.findViewById(R.id.btn_hang_up)
    val viewInput: View = root.findViewById(R.id.view_input)
    val etChat: EditText = root.findViewById(R.id.et_chat)
    // The wait page layout is nested inside the call layout and gets its own binding.
    val waitPage = WaitPageBinding(root.findViewById(R.id.wait_page))
    private var viewModel: CallViewModel? = null

    init {
        btnChat.setOnClickListener {
            llBtn.visibility = View.GONE
            viewInput.visibility = View.VISIBLE
            KeyboardUtils.show(etChat)
        }
        // The gift view model comes from the activity's own store, so it is the same instance the
        // activity gets through its provider.
        btnGift.setOnClickListener { BaseViewModelProvider(root.callActivity).get(GiftViewModel::class.java).loadGiftList() }
    }

    fun setViewModel(viewModel: CallViewModel?) {
        this.viewModel = viewModel
        executePendingBindings()
    }

    // Only BR.viewModel is accepted, and setting it runs the exit check immediately.
    override fun setVariable(variableId: Int, value: Any?) = (variableId == BR.viewModel).also { if (it) setViewModel(value as CallViewModel?) }

    override fun executePendingBindings() {
        // A bound view model with exited set ends the call at once.
        if (viewModel?.exited == true) root.callActivity.stopCall()
    }
}

class WaitPageBinding(root: View) : ViewDataBinding(root) {
    val liverVV: VideoView = root.findViewById(R.id.liverVV)

    override fun setVariable(variableId: Int, value: Any?) = false
}

class ActivityVideoDialogBinding(root: View) : ViewDataBinding(root) {
    val flLocalVideo: FrameLayout = root.findViewById(R.id.fl_local_video)
    val timerConnect: Chronometer = root.findViewById(R.id.timer_connect)
    val btnGift: View = root.findViewById(R.id.btn_gift)
    val btnHangUp: View = root.findViewById(R.id.btn_hang_up)

    override fun setVariable(variableId: Int, value: Any?) = false
}

class GiftItemBinding(root: View) : ViewDataBinding(root) {
    private val icon: ImageView = root.findViewById(R.id.iv_gift_icon)
    private val name: TextView = root.findViewById(R.id.tv_gift_name)
    private val price: TextView = root.findViewById(R.id.tv_gift_price)
    private var gift: Gift? = null

    /**
     * Only stores the gift; the views change on the next executePendingBindings.
     */
    override fun setVariable(variableId: Int, value: Any?) = (variableId == BR.gift).also { if (it) gift = value as Gift? }

    override fun executePendingBindings() {
        name.text = gift?.name
        price.text = gift?.price?.toString()
        // A null gift clears both texts and gives Glide a null model.
        Glide.with(icon).load(gift?.icon).into(icon)
    }
}
