package app.util

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat

object StatusBarUtils {
    /** transparent status bar; with [behind] the content is laid out behind it */
    fun setTransparent(activity: Activity, behind: Boolean) {
        activity.window.statusBarColor = Color.TRANSPARENT
        // With false, content draws under the bars and callers must apply insets themselves.
        WindowCompat.setDecorFitsSystemWindows(activity.window, !behind)
    }

    fun setDarkIcons(activity: Activity) {
        // A light status bar appearance means dark icons, for light backgrounds.
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars = true
    }
}
