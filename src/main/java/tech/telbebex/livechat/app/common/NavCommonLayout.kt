/*
 * Inflates the shared navigation bar layout into itself and fills its icons, texts and click
 * handlers from a ToolbarConfig.
 */
package tech.telbebex.livechat.app.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.isVisible
import app.login.ToolbarConfig
import tech.telbebex.livechat.app.R

class NavCommonLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    init {
        inflate(context, R.layout.nav_common, this)
    }

    fun setCommonNav(commonNav: ToolbarConfig) {
        // Each optional part is hidden when its value is null or empty, so a config without a left
        // icon or left text shows only the title area.
        findViewById<ImageView>(R.id.nav_left_icon).run { setImageDrawable(commonNav.leftIcon); isVisible = commonNav.leftIcon != null }
        findViewById<TextView>(R.id.nav_left_text).run { text = commonNav.leftText; isVisible = !commonNav.leftText.isNullOrEmpty() }
        findViewById<TextView>(R.id.nav_title).text = commonNav.title
        findViewById<TextView>(R.id.nav_subtitle).run { text = commonNav.subtitle; isVisible = !commonNav.subtitle.isNullOrEmpty() }
        findViewById<ImageView>(R.id.nav_right).run {
            setImageDrawable(commonNav.rightIcon)
            // Visibility of the right icon follows showRight alone, not whether rightIcon is set.
            isVisible = commonNav.showRight
            // The listener is replaced on each call, and a null rightClickListener makes the click
            // do nothing.
            setOnClickListener { commonNav.rightClickListener?.invoke() }
        }
        // The left click handler sits on the nav_left view rather than on the icon or text views.
        findViewById<View>(R.id.nav_left).setOnClickListener { commonNav.leftClickListener?.invoke() }
    }
}
