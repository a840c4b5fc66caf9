package o

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat

/** status bar helper */
object q_2 {
    /** transparent status bar; with [behind] the content is laid out behind it */
    fun t(activity: Activity, behind: Boolean) {
        activity.window.statusBarColor = Color.TRANSPARENT
        WindowCompat.setDecorFitsSystemWindows(activity.window, !behind)
    }

    /** dark status bar icons */
    fun e(activity: Activity) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars = true
    }
}
