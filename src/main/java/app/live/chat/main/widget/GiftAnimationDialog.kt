/*
 * Loads the url into a bare image view on a transparent window and closes itself after a fixed
 * delay.
 */
package app.live.chat.main.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import com.bumptech.glide.Glide

/** shows the gift's animation url for 3 s */
class GiftAnimationDialog(context: Context, cancelable: Boolean, svgaUrl: String?) : Dialog(context) {
    init {
        val image = ImageView(context)
        setContentView(image)
        setCancelable(cancelable)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        Glide.with(image).load(svgaUrl).into(image)
        // The delay starts when the dialog is shown, not when it is built. It dismisses only if
        // the dialog is still showing, so an earlier close is left alone.
        setOnShowListener { image.postDelayed({ if (isShowing) dismiss() }, 3000) }
    }
}
