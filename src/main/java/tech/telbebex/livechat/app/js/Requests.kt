/*
 * Argument and result holders for bridge calls; every property has a default, so Kotlin also gives
 * each class a no-argument constructor.
 */
package tech.telbebex.livechat.app.js

class CreateQrCodeRequest(val content: String = "", val width: Int = 0, val height: Int = 0)
class MobRequest(val onComplete: String = "", val onCancel: String = "", val onFailure: String = "")
/**
 * MobResult's fields default to null rather than empty, so an absent token stays distinguishable.
 */
class MobResult(
    val token: String? = null,
    val opToken: String? = null,
    val operator: String? = null,
    val ydToken: String? = null,
    val authCode: String? = null,
)
class ShareRequest(
    val platform: String = "",
    val scene: Int = 0,
    val title: String = "",
    val description: String = "",
    val url: String = "",
    val imageUrl: String = "",
    val onComplete: String = "",
    val onCancel: String = "",
)
