/*
 * Mutable toolbar settings with defaults. The defaults are a back icon whose click finishes the
 * current activity, a default title, no subtitle, and the right side hidden with no icon or
 * action.
 */
package app.login

import android.graphics.drawable.Drawable
import app.util.ToastUtils
import tech.telbebex.livechat.app.R

class ToolbarConfig {
    var showRight = false
    var leftIcon: Drawable? = ToastUtils.getDrawable(R.drawable.back)
    var leftText: String? = ""
    var leftClickListener: (() -> Unit)? = FinishActivityAction

    var title: String? = "趣桃"
    var subtitle: String? = null

    var rightIcon: Drawable? = null
    var rightClickListener: (() -> Unit)? = null

    var extraIcon: Drawable? = null
}
