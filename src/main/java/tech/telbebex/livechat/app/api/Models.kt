/*
 * Remote configuration with optional URLs, and a QQ user's basic profile.
 */
package tech.telbebex.livechat.app.api

class QutaoConfig(val baseUrl: String? = null, val h5Url: String? = null, val apiUrls: List<String>? = null)

data class QQUser(val openId: String, val nickname: String, val figureurl: String, val gender: String)
