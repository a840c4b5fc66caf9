package androidx.databinding

import android.view.View
import app.ui.util.ActivityWelcomeBinding
import app.ui.util.BaseUrlBinding
import app.ui.util.MessageItemBinding
import lib.app.core.main.databinding.ActivityWebViewBinding
import tech.telbebex.livechat.app.R

/** the app's layouts and their bindings */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(view: View, layoutId: Int): ViewDataBinding? = when (layoutId) {
        R.layout.activity_web_view -> ActivityWebViewBinding(view)
        R.layout.activity_welcome -> ActivityWelcomeBinding(view)
        R.layout.base_url -> BaseUrlBinding(view)
        R.layout.message_item -> MessageItemBinding(view)
        else -> null
    }
}
