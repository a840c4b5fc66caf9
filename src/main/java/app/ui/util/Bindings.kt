/*
 * Bindings for the welcome, base url and chat message layouts. The first two only expose views and
 * accept no variables. The message binding holds a string under BR.message and writes it to its
 * root view when bindings are executed, so that root must be a TextView.
 */
package app.ui.util

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import tech.telbebex.livechat.app.BR
import tech.telbebex.livechat.app.R

class ActivityWelcomeBinding(root: View) : ViewDataBinding(root) {
    override fun setVariable(variableId: Int, value: Any?) = false
}

class BaseUrlBinding(root: View) : ViewDataBinding(root) {
    val etBaseUrl: EditText = root.findViewById(R.id.et_base_url)
    val etH5Url: EditText = root.findViewById(R.id.et_h5_url)
    val tvLocal: TextView = root.findViewById(R.id.tv_local)
    val tvH5Dev: TextView = root.findViewById(R.id.tv_h5_dev)
    val tvH5Local: TextView = root.findViewById(R.id.tv_h5_local)
    val tvH5Local2: TextView = root.findViewById(R.id.tv_h5_local2)

    override fun setVariable(variableId: Int, value: Any?) = false
}

class MessageItemBinding(root: View) : ViewDataBinding(root) {
    private var message: String? = null

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Any other id is refused with false, so the caller knows the value was not set.
        if (variableId != BR.message) return false
        message = value as String?
        return true
    }

    override fun executePendingBindings() {
        (root as TextView).text = message
    }
}
