/*
 * A user with two balances, and the request bodies for user lookups and WeChat sign-in.
 */
package tech.telbebex.livechat.app.api.user

class User(val id: String = "", val nickname: String = "", val avatar: String? = null, val buyCoin: Int = 0, val paper: Int = 0) {
    /**
     * Either balance above zero is enough: paper 0 with buyCoin 3 is true.
     */
    fun hasEnoughPaper() = paper > 0 || buyCoin > 0
}

class GetRequest
class GetBaseRequest(val userId: String)
class WxSignInRequest(val code: String)
