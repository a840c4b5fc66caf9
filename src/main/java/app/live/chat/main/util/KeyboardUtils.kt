/*
 * Shows or hides the soft keyboard for a given view.
 */
package app.live.chat.main.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {
    private fun imm(view: View) = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    fun show(view: View) {
        // The view takes focus first, because the input method only attaches to a focused view.
        view.requestFocus()
        imm(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hide(view: View) {
        imm(view).hideSoftInputFromWindow(view.windowToken, 0)
    }
}
