/*
 * Reads the install's package name, version and the APP_STORE, MAJIA and INVITE_UID meta-data, and
 * caches the result in a process-wide holder. load returns the cached value on later calls, so the
 * manifest and the INSTALLED preference are read only on the first call.
 */
package app

import android.content.Context
import android.content.pm.PackageManager
import tech.telbebex.livechat.app.app.MyApp

/** the install's channel, from the manifest's meta-data */
object ApkInfoHolder {
    var apkInfo: ApkInfo? = null

    class ApkInfo(
        val packageName: String,
        val versionName: String?,
        val appStore: String?,
        val majia: Boolean,
        val inviteUid: String?,
        var installInfo: String?,
    ) {
        override fun toString() = "ApkInfo($packageName, appStore=$appStore, majia=$majia, inviteUid=$inviteUid)"
    }

    fun load(context: Context): ApkInfo {
        apkInfo?.let { return it }
        val pm = context.packageManager
        val meta = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        val inviteUid = meta?.get("INVITE_UID")?.toString()
        // installInfo is empty once the INSTALLED preference is set. Otherwise it carries the
        // invite uid, so a first install with INVITE_UID 123 gives "123".
        return ApkInfo(
            context.packageName,
            pm.getPackageInfo(context.packageName, 0).versionName,
            meta?.get("APP_STORE")?.toString(),
            meta?.getBoolean("MAJIA") ?: false,
            inviteUid,
            if (MyApp.prefs().getBoolean("INSTALLED", false)) "" else inviteUid,
        ).also { apkInfo = it }
    }
}
