/*
 * Singleton volume callback whose only effect is to log each reported track volume at debug level
 * through Timber.
 */
package app.dialog

import com.qiniu.droid.rtc.QNAudioVolumeCallback
import com.qiniu.droid.rtc.QNTrackInfo
import timber.log.Timber

object AudioVolumeLogger : QNAudioVolumeCallback {
    // 日志打印本地的声量
    override fun onVolumeChanged(trackInfo: QNTrackInfo, volume: Double) {
        Timber.d("local audio volume $volume")
    }
}
