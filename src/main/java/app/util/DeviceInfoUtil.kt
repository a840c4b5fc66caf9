/*
 * Collects brand, model, OS version, SDK level, Android ID and screen size for an activity.
 */
package app.util

import android.app.Activity
import android.os.Build
import android.provider.Settings

object DeviceInfoUtil {
    class DeviceInfo(
        val brand: String,
        val model: String,
        val osVersion: String,
        val sdkInt: Int,
        val androidId: String?,
        val screenWidth: Int,
        val screenHeight: Int,
    )

    fun getInfo(activity: Activity): DeviceInfo {
        /**
         * The width and height are the activity's display metrics in its current orientation.
         */
        val metrics = activity.resources.displayMetrics
        return DeviceInfo(
            Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
            Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID),
            metrics.widthPixels, metrics.heightPixels,
        )
    }
}
