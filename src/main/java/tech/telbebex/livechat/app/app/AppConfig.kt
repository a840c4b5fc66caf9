/*
 * Remote app configuration: the home page, SDK app ids and optional feature switches.
 */
package tech.telbebex.livechat.app.app

import app.core.context.AppContextProvider
import com.tencent.tauth.Tencent

class AppConfig(
    val homeUrl: String = "",
    val wxAppId: String = "",
    val qqAppId: String = "",
    val agoraAppId: String = "",
    val mobAppKey: String? = null,
    val mobAppSecret: String? = null,
    val mobConfig: MobConfig? = null,
    val quickLogin: QuickLoginConfig? = null,
) {
    class MobConfig(val enable: Boolean = false)
    class QuickLoginConfig(val enable: Boolean = false, val businessId: String? = null)

    /**
     * Each call makes a Tencent instance for qqAppId with the application context.
     */
    fun createTencent(): Tencent = Tencent.createInstance(qqAppId, AppContextProvider.get())
}
