/*
 * Registers as the app's Glide module and sets Glide's log level to ERROR, so less severe Glide
 * messages are not logged.
 */
package tech.telbebex.livechat.app.common

import android.content.Context
import android.util.Log
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class DefaultGlideModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        builder.setLogLevel(Log.ERROR)
    }
}
