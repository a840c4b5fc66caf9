/*
 * Maps a layout resource id to the binding class that wraps an inflated view of it, so the data
 * binding framework can return a typed binding for each of the app's eight layouts. Each branch
 * builds a new binding around the given view. Any layout id not listed yields null, which means
 * the layout has no binding here.
 */
package androidx.databinding

import android.view.View
import app.ui.util.ActivityWelcomeBinding
import app.ui.util.BaseUrlBinding
import app.ui.util.MessageItemBinding
import app.live.chat.main.databinding.ActivityVideoCallBinding
import app.live.chat.main.databinding.ActivityVideoDialogBinding
import app.live.chat.main.databinding.GiftItemBinding
import app.live.chat.main.databinding.WaitPageBinding
import lib.app.core.main.databinding.ActivityWebViewBinding
import tech.telbebex.livechat.app.R

/** the app's layouts and their bindings */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(view: View, layoutId: Int): ViewDataBinding? = when (layoutId) {
        R.layout.activity_web_view -> ActivityWebViewBinding(view)
        R.layout.activity_welcome -> ActivityWelcomeBinding(view)
        R.layout.base_url -> BaseUrlBinding(view)
        R.layout.message_item -> MessageItemBinding(view)
        R.layout.activity_video_call -> ActivityVideoCallBinding(view)
        R.layout.wait_page -> WaitPageBinding(view)
        R.layout.activity_video_dialog -> ActivityVideoDialogBinding(view)
        R.layout.gift_item -> GiftItemBinding(view)
        else -> null
    }
}
