/*
 * A WeChat user's profile as returned by sign-in.
 */
package tech.telbebex.livechat.app.api.wechat

class UserInfo(val openid: String = "", val nickname: String = "", val headimgurl: String = "", val sex: Int = 0)
