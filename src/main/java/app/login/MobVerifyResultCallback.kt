/*
 * Turns the outcome of a SecVerify verification into a Response for the given MobVerify's JS
 * bridge. Success sends the token, operator token and operator in a MobResult. Failure sends the
 * error text.
 */
package app.login

import timber.log.Timber

import com.mob.secverify.ResultCallback
import com.mob.secverify.VerifyResultCallback
import com.mob.secverify.datatype.VerifyResult
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.common.MobVerify
import tech.telbebex.livechat.app.js.MobResult

class MobVerifyResultCallback(private val verify: MobVerify) : VerifyResultCallback {
    override fun initCallback(callback: VerifyResultCallback.VerifyCallCallback) {
        callback.onComplete(ResultCallback.CompleteCallback<VerifyResult> { result ->
            Timber.d("秒验成功 operator:${result.operator}")

            verify.jsBridge.handleMobResult(
                Response.data(
                    MobResult(
                        result.token,
                        result.opToken,
                        result.operator
                    )
                )
            )
        })
        callback.onFailure { e ->
            verify.jsBridge.handleMobResult(Response.error(msg = e.toString()))
        }
        callback.onCancel {
            // A user cancel is sent as code -2 with no message, while the failure branch sends a
            // message and no explicit code.
            verify.jsBridge.handleMobResult(Response.error(-2))
        }
    }
}
