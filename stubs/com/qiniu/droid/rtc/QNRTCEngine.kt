// Stand-in for Qiniu RTC SDK (not served): room engine, local tracks, capture and audio-volume callbacks.
package com.qiniu.droid.rtc

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.UUID
import kotlin.math.sqrt

interface QNAudioVolumeCallback {
    fun onVolumeChanged(trackInfo: QNTrackInfo, volume: Double)
}

class QNTrackInfo(val trackId: String, val isAudio: Boolean)

enum class QNRoomState { IDLE, CONNECTING, CONNECTED, RECONNECTING }

interface QNRTCEngineEventListener {
    fun onRoomStateChanged(state: QNRoomState)
    fun onLocalPublished(tracks: List<QNTrackInfo>)
}

fun interface QNCaptureVideoCallback {
    fun onCaptureVideoFrame(data: ByteArray, width: Int, height: Int)
}

class QNRTCEngine private constructor(val context: Context, private val listener: QNRTCEngineEventListener) {
    var roomState = QNRoomState.IDLE; private set
    var token: String? = null; private set
    var localTracks: List<QNTrackInfo> = emptyList(); private set
    private var volumeCallback: QNAudioVolumeCallback? = null
    private var captureCallback: QNCaptureVideoCallback? = null

    fun setAudioVolumeCallback(callback: QNAudioVolumeCallback) { volumeCallback = callback }
    fun setCaptureVideoCallBack(callback: QNCaptureVideoCallback) { captureCallback = callback }

    private fun state(s: QNRoomState) {
        roomState = s
        listener.onRoomStateChanged(s)
    }

    /**
     * In this stub the engine joins with no server connection and reports CONNECTING and then
     * CONNECTED synchronously inside this call, whereas the Qiniu engine connects over the network
     * and reports state changes later.
     */
    fun joinRoom(token: String) {
        this.token = token
        state(QNRoomState.CONNECTING)
        state(QNRoomState.CONNECTED)
    }

    fun publish() {
        if (roomState != QNRoomState.CONNECTED) return
        val audio = QNTrackInfo(UUID.randomUUID().toString(), true)
        localTracks = listOf(audio, QNTrackInfo(UUID.randomUUID().toString(), false))
        listener.onLocalPublished(localTracks)
        measureVolume()?.let { volumeCallback?.onVolumeChanged(audio, it) }
    }

    private fun measureVolume(): Double? {
        val rate = 16000
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 3200))
        } catch (e: RuntimeException) { return null }
        try {
            if (rec.state != AudioRecord.STATE_INITIALIZED) return null
            rec.startRecording()
            val buf = ShortArray(rate / 20)
            val n = rec.read(buf, 0, buf.size)
            rec.stop()
            if (n <= 0) return null
            var sum = 0.0
            for (i in 0 until n) sum += buf[i].toDouble() * buf[i]
            return (sqrt(sum / n) / 32768.0).coerceIn(0.0, 1.0)
        } catch (e: RuntimeException) {
            return null
        } finally {
            rec.release()
        }
    }

    fun captureFrame(data: ByteArray, width: Int, height: Int) { captureCallback?.onCaptureVideoFrame(data, width, height) }

    fun leaveRoom() {
        localTracks = emptyList()
        if (roomState != QNRoomState.IDLE) state(QNRoomState.IDLE)
    }

    fun destroy() {
        leaveRoom()
        volumeCallback = null
        captureCallback = null
    }

    companion object {
        @JvmStatic
        fun createEngine(context: Context, listener: QNRTCEngineEventListener) = QNRTCEngine(context, listener)
    }
}
