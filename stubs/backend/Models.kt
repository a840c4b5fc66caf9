// Stands in for the app's backend: the state records of the in-memory server.
package backend

import java.util.Date

class UrlConfig(val baseUrl: String, val h5Url: String, val apiUrls: List<String> = listOf(baseUrl))

class Gift(val id: String = "", val name: String = "", val price: Int = 0, val icon: String? = null, val svgaUrl: String? = null)

class User(val id: String, @Transient val uid: Int, var nickname: String, var avatar: String?, var buyCoin: Int, var paper: Int) {
    var income = 0
    @Transient var wxCode: String? = null
    @Transient var sex = 0
}

class Call(
    val id: String, val callType: Int, val callerId: String, val callerUid: Int, val liverId: String, val liverUid: Int,
    val channel: String, val rtcToken: String, val beautify: Int, val verifyInterval: Long, val price: Int, @Transient val createdAt: Long,
) {
    @Transient var active = true
    @Transient var minutesCharged = 0L
    @Transient var coinsSpent = 0
    @Transient var startTime: Date? = null
    @Transient var endTime: Date? = null
    @Transient var durationSeconds: Long? = null
    @Transient val images = mutableListOf<String>()
    @Transient val voices = mutableListOf<String>()
}

class Message(val id: Int, val callId: String, val fromId: String, val toId: String, val content: String, val time: Date, val paidWith: String)

class GiftRecord(val fromId: String, val toId: String, val gift: Gift, val count: Int, val time: Date)

class AppConfig(
    var homeUrl: String? = null, var wxAppId: String = "wx00000000000000aa", var qqAppId: String = "1100000000",
    var mobAppKey: String? = "mob-app-key", var mobAppSecret: String? = "mob-app-secret",
    val mobConfig: MobConfig = MobConfig(), val quickLogin: QuickLoginConfig = QuickLoginConfig(),
) {
    class MobConfig(var enable: Boolean = false)
    class QuickLoginConfig(var enable: Boolean = false, var businessId: String? = null)
}

class ApiError(val code: Int, message: String) : Exception(message)

internal fun fail(message: String, code: Int = -1): Nothing = throw ApiError(code, message)
