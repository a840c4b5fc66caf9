/*
 * Runs a video call on a Qiniu RTC engine in a fixed order. initData asks for camera and
 * microphone, and only a grant reaches initRtc. initRtc creates the engine, joins the room with
 * the call's token and starts video. The CONNECTED state then publishes and calls connect(), and
 * local publishing posts FaceUnityEnabler onto the local view. On the liver's device, camera
 * frames are sampled through onCaptureFrame into the preprocessor's callback. onRelease tears the
 * engine down.
 */
package tech.telbebex.livechat.app.dialog

import android.Manifest
import android.app.Dialog
import androidx.lifecycle.lifecycleScope
import app.call.CallViewModel
import app.dialog.AudioVolumeLogger
import app.dialog.FaceUnityEnabler
import app.dialog.GiftSendHandler
import app.dialog.PreprocessorFaceUnity
import app.live.chat.main.base.BaseViewModelProvider
import app.live.chat.main.call.BaseCallActivity
import app.live.chat.main.databinding.ActivityVideoDialogBinding
import app.live.chat.main.gift.GiftViewModel
import app.live.chat.main.gift.panel.GiftPanelDialog
import app.live.chat.main.util.ResponseHandler
import app.util.PermissionRequest
import com.qiniu.droid.rtc.QNRTCEngine
import com.qiniu.droid.rtc.QNRTCEngineEventListener
import com.qiniu.droid.rtc.QNRoomState
import com.qiniu.droid.rtc.QNTrackInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.social.Gift

/** The call screen whose media runs on Qiniu RTC; the room joined is the call connected. */
class VideoDialogActivity : BaseCallActivity<CallViewModel, ActivityVideoDialogBinding>(), QNRTCEngineEventListener {
    var preprocessor: PreprocessorFaceUnity? = null
    val giftViewModel by lazy { BaseViewModelProvider(this).get(GiftViewModel::class.java) }
    var giftDialog: Dialog? = null
    private var engine: QNRTCEngine? = null
    private var lastShot: Long? = null

    override fun viewModelClass() = CallViewModel::class.java

    override fun layoutRes() = R.layout.activity_video_dialog

    override fun onCreate() {
        timerConnect = binding.timerConnect
        binding.btnHangUp.setOnClickListener { stopCall() }
        binding.btnGift.setOnClickListener { giftViewModel.loadGiftList() }
        // Protocol 1 carries the gift list and opens a panel, which is kept in giftDialog so
        // onRelease can dismiss it. Protocol 2 carries a Response that goes to ResponseHandler.
        // Other values are ignored.
        giftViewModel.result.observe(this) {
            @Suppress("UNCHECKED_CAST")
            if (it.protocol == 1) giftDialog = GiftPanelDialog(this, it.data as List<Gift>).apply {
                onGiftSend = { gift -> GiftSendHandler(this@VideoDialogActivity)(gift, 1) }
                show()
            } else if (it.protocol == 2) ResponseHandler.handle(this, it.data as Response<*>)
        }
    }

    override fun initData() = PermissionRequest(this).run {
        setPermissions(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        setRationale("视频聊天需要您同意权限申请")
        setOnGranted { initRtc() }
        setOnDenied { finish() }
        request()
    }

    override fun initRtc() {
        // The callback ignores a null file and uploads any other on the IO dispatcher.
        preprocessor = PreprocessorFaceUnity { file -> file?.let(::uploadVerifyImage) }
        engine = QNRTCEngine.createEngine(this, this).apply {
            setAudioVolumeCallback(AudioVolumeLogger)
            setCaptureVideoCallBack(::onCaptureFrame)
        }
        engine!!.joinRoom(viewModel.call!!.rtcToken.orEmpty())
        initVideo()
    }

    override fun onRoomStateChanged(state: QNRoomState) {
        // Only CONNECTED acts, and both publishing and connect() are moved onto the UI thread.
        if (state == QNRoomState.CONNECTED) runOnUiThread {
            engine?.publish()
            connect()
        }
    }

    override fun onLocalPublished(tracks: List<QNTrackInfo>) {
        binding.flLocalVideo.post(FaceUnityEnabler(this))
    }

    /** NV21 camera frames; once beauty is ready, the liver's device hands one per verifyInterval to verification */
    private fun onCaptureFrame(data: ByteArray, width: Int, height: Int) {
        val p = preprocessor ?: return
        val call = viewModel.call!!
        val now = System.currentTimeMillis()
        if (!p.ready || call.liverId != viewModel.currentUser().id || call.verifyInterval <= 0) return
        // verifyInterval is in seconds. With 10 and lastShot at 0 ms, a frame at 9000 ms is
        // skipped and one at 10000 ms passes. lastShot is set before the conversion, so frames
        // arriving meanwhile are throttled.
        if (lastShot.let { it != null && now - it < call.verifyInterval * 1000 }) return
        lastShot = now
        p.callback(saveFrame(nv21ToArgb(data, width, height), width, height))
    }

    /**
     * Each pixel reads Y at i and its V,U pair from the interleaved plane after the w*h luma
     * bytes. For w=4, i=10 (row 2, column 2), c=16+1*4+2=22, so data must hold w*h*3/2 bytes. The
     * math is fixed-point scaled by 256, rounding with +128 before shr 8; all bytes 99 give R=50,
     * G=132, B=38.
     */
    private fun nv21ToArgb(d: ByteArray, w: Int, h: Int) = IntArray(w * h) { i ->
        val c = w * h + i / w / 2 * w + (i % w and 1.inv())
        val y = ((d[i].toInt() and 255) - 16) * 298
        val v = (d[c].toInt() and 255) - 128
        val u = (d[c + 1].toInt() and 255) - 128
        fun clamp(n: Int) = ((n + 128) shr 8).coerceIn(0, 255)
        (255 shl 24) or (clamp(y + 409 * v) shl 16) or (clamp(y - 100 * u - 208 * v) shl 8) or clamp(y + 516 * u)
    }

    private fun uploadVerifyImage(file: File) {
        lifecycleScope.launch(Dispatchers.IO) { viewModel.uploadVerifyImage(file) }
    }

    override fun onRelease() {
        giftDialog?.dismiss()
        // The room is left before the engine is destroyed, and the reference is then dropped so a
        // later state callback finds null.
        engine?.leaveRoom()
        engine?.destroy()
        engine = null
    }
}
