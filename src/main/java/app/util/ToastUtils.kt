/*
 * Shows toasts through the application context and keeps at most one loading dialog. It also
 * offers small resource and size helpers.
 */
package app.util

import android.app.Activity
import android.app.ProgressDialog
import android.content.res.Resources
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.core.context.AppContextProvider

object ToastUtils {
    /**
     * The single loading dialog; showLoading replaces it and hideLoading clears it.
     */
    private var loading: ProgressDialog? = null

    val packageName: String get() = AppContextProvider.get().packageName

    fun resources(): Resources = AppContextProvider.get().resources

    fun show(message: String?) = showToast(message)

    fun showToast(message: String?, duration: Int = Toast.LENGTH_SHORT) =
        Toast.makeText(AppContextProvider.get(), message, duration).show()

    fun showLoading(activity: Activity, message: String) {
        // Any earlier dialog is dismissed first, so none is left open without a reference.
        hideLoading()
        loading = ProgressDialog.show(activity, null, message)
    }

    fun hideLoading() {
        loading?.dismiss()
        loading = null
    }

    fun getStatusBarHeightPx(resources: Resources): Int {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        // Reads the platform's status_bar_height dimension by name and returns 0 when it is not
        // found.
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /**
     * Adding 0.5 before truncating rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5,
     * which is 28.
     */
    fun dpToPx(dp: Int) = (dp * resources().displayMetrics.density + 0.5f).toInt()

    fun getDrawable(id: Int) = ContextCompat.getDrawable(AppContextProvider.get(), id)
}
