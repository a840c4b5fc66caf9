/*
 * Keeps the screen on and sets the status bar color at construction; a null color leaves it as is.
 */
package lib.app.core.main.util

import android.app.Activity
import android.view.WindowManager

class ActivityWindowHelper(activity: Activity, keepScreenOn: Boolean, statusBarColor: Int?) {
    init {
        if (keepScreenOn) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        statusBarColor?.let { activity.window.statusBarColor = it }
    }
}
