/*
 * A countdown that ends a call attempt when it expires. Ticks are ignored, so only the total
 * duration matters.
 */
package app.call

import android.os.CountDownTimer
import android.widget.Toast
import app.util.ToastUtils

class CallTimeoutTimer(private val activity: CallActivity, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        // Do nothing
    }

    override fun onFinish() {
        // A connected call is stopped normally. Otherwise timers are cancelled, the screen is
        // closed and resources are released, and then a toast suggests trying again later or
        // leaving a text message.
        if (activity.viewModel.connected) {
            activity.stopCall()
        } else {
            activity.cancelTimers()
            activity.finish()
            activity.releaseResources()
            ToastUtils.showToast("对方手机可能不在身边，建议稍后再次尝试或发文字消息留言", Toast.LENGTH_SHORT)
        }
    }
}
