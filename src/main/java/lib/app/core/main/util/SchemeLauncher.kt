package lib.app.core.main.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.util.ToastUtils

object SchemeLauncher {
    /** hands [url] to the app that owns its scheme; [message] tells the user when none is installed */
    fun open(context: Context, url: String, message: String) {
        try {
            // NEW_TASK lets a non-activity context start it. Only ActivityNotFoundException is
            // caught.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            ToastUtils.show(message)
        }
    }
}
