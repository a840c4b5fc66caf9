/*
 * Gives a view an outline that covers its full size, with corners of the given pixel radius.
 */
package app.live.chat.main.widget

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class RoundedOutlineProvider(private val radiusPx: Int) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) = outline.setRoundRect(0, 0, view.width, view.height, radiusPx.toFloat())
}
