package app.dialog

import com.qiniu.droid.rtc.QNAudioVolumeCallback
import com.qiniu.droid.rtc.QNTrackInfo

object AudioVolumeLogger : QNAudioVolumeCallback {
    // 日志打印本地的声量
    override fun onVolumeChanged(trackInfo: QNTrackInfo, volume: Double) {
        s.a.a.d.a("local audio volume $volume")
    }
}
