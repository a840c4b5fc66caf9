// Stand-in for the MobTech SDK core (not served): keeps the context and app credentials given at init.
package com.mob

import android.content.Context

object MobSDK {
    internal var context: Context? = null
    internal var appKey: String? = null

    @JvmStatic
    fun init(context: Context, appKey: String?, appSecret: String?) {
        // Drops appSecret, which MobSDK keeps.
        this.context = context; this.appKey = appKey
    }
}
