/*
 * Deposit answers: an order, a pay page URL, a mini program target and pay parameters. Every
 * parameter has a default, so Kotlin adds a no-argument constructor and Gson leaves absent fields
 * at these defaults.
 */
package tech.telbebex.livechat.app.api.money

class DepositOrder(val tradeNo: String = "", val payType: Int = 0, val channelType: Int = 0, val data: Any? = null)
class DepositUrl(val url: String = "", val browser: Boolean = false)
class DepositWxMiniProgram(val userName: String = "", val path: String = "")
class DepositWXResp(
    val appId: String = "",
    val partnerId: String = "",
    val prepayId: String = "",
    val packageValue: String = "",
    val nonceStr: String = "",
    val timestamp: String = "",
    val sign: String = "",
)
