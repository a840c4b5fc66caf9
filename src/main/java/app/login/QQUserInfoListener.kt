/*
 * Receives the QQ user-info reply and reads nickname, gender and avatar URL from the JSON. It then
 * posts a QQUser with the known openId to the view model's result as protocol 1.
 */
package app.login

import org.json.JSONObject
import tech.telbebex.livechat.app.api.QQUser
import tech.telbebex.livechat.app.api.Response

class QQUserInfoListener(
    private val viewModel: SignInViewModel,
    private val openId: String
) : QQUiListener() {
    override fun onComplete(o: Any?) {
        // A null reply posts nothing.
        if (o == null) {
            return
        }
        val jsonObject = o as JSONObject
        // optString yields an empty string for a missing field.
        val nickname = jsonObject.optString("nickname")
        val gender = jsonObject.optString("gender")
        val figureurl = jsonObject.optString("figureurl")
        val qqUser = QQUser(openId, nickname, figureurl, gender)
        viewModel.result.postValue(Response.protocol(1, qqUser))
    }
}
