/*
 * Handles the result of SecVerify initialisation. On success it starts verification with a
 * MobVerifyResultCallback for the same MobVerify. On failure it sends the error text as an error
 * Response through the JS bridge.
 */
package app.login

import com.mob.secverify.ResultCallback
import com.mob.secverify.SecVerify
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.common.MobVerify

class MobVerifyInitializer(private val verify: MobVerify) : ResultCallback<Void> {
    override fun initCallback(callback: ResultCallback.Callback<Void>) {
        callback.onComplete(ResultCallback.CompleteCallback<Void> {
            SecVerify.verify(MobVerifyResultCallback(verify))
        })
        callback.onFailure { e ->
            verify.jsBridge.handleMobResult(Response.error(msg = e.toString()))
        }
    }
}
