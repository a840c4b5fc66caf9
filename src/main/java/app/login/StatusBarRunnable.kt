/*
 * Sets the status bar icon appearance; true gives dark icons, which suit a light bar.
 */
package app.login

import android.app.Activity
import androidx.core.view.WindowCompat

/** dark or light status bar icons */
class StatusBarRunnable(private val activity: Activity, private val isDarkMode: Boolean) : Runnable {
    override fun run() {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars = isDarkMode
    }
}
