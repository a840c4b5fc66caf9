/*
 * Hand-written binding that finds the web view and error text in the page layout.
 */
package lib.app.core.main.databinding

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import tech.telbebex.livechat.app.R

class ActivityWebViewBinding(root: View) : ViewDataBinding(root) {
    val webview: WebView = root.findViewById(R.id.webview)
    val tvError: TextView = root.findViewById(R.id.tv_error)

    /**
     * The layout has no binding variables, so every id is refused.
     */
    override fun setVariable(variableId: Int, value: Any?) = false
}
