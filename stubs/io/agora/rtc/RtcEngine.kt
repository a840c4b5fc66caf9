// Stand-in for Agora RTC 3.x (not served): engine, event handler and constants used by the call screen.
package io.agora.rtc

import android.content.Context
import android.os.SystemClock
import android.view.SurfaceView
import android.view.TextureView
import io.agora.rtc.mediaio.IVideoSource
import io.agora.rtc.video.BeautyOptions
import io.agora.rtc.video.VideoCanvas
import kotlin.random.Random

object Constants {
    const val RENDER_MODE_HIDDEN = 1
    const val VIDEO_STREAM_HIGH = 0
    const val VIDEO_STREAM_LOW = 1
    const val USER_OFFLINE_QUIT = 0
    const val USER_OFFLINE_DROPPED = 1
    const val USER_OFFLINE_BECOME_AUDIENCE = 2
    const val CLIENT_ROLE_BROADCASTER = 1
    const val CHANNEL_PROFILE_LIVE_BROADCASTING = 1
}

abstract class IRtcEngineEventHandler {
    open fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {}
    open fun onLeaveChannel() {}
    open fun onError(err: Int) {}
    open fun onLocalUserRegistered(uid: Int, userAccount: String) {}
    open fun onUserJoined(uid: Int, elapsed: Int) {}
    open fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {}
    open fun onVideoSizeChanged(uid: Int, width: Int, height: Int, rotation: Int) {}
    open fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {}
    open fun onUserOffline(uid: Int, reason: Int) {}
    open fun onUserMuteVideo(uid: Int, muted: Boolean) {}
}

class RtcEngine private constructor(val context: Context, val appId: String, val handler: IRtcEngineEventHandler) {
    private val createdAt = SystemClock.elapsedRealtime()
    var channelProfile = 0; private set
    var clientRole = 0; private set
    var videoEnabled = false; private set
    var audioEnabled = false; private set
    var channelName: String? = null; private set
    var token: String? = null; private set
    var localUid = 0; private set
    var userAccount: String? = null; private set
    var localCanvas: VideoCanvas? = null; private set
    val remoteCanvases = mutableMapOf<Int, VideoCanvas>()
    val remoteStreamTypes = mutableMapOf<Int, Int>()
    var beautyEnabled = false; private set
    var beautyOptions: BeautyOptions? = null; private set
    var videoSource: IVideoSource? = null; private set

    fun setChannelProfile(profile: Int) { channelProfile = profile }
    fun setClientRole(role: Int) { clientRole = role }
    fun enableVideo() { videoEnabled = true }
    fun enableAudio() { audioEnabled = true }

    fun registerLocalUserAccount(appId: String, userAccount: String): Int {
        this.userAccount = userAccount
        return 0
    }

    fun joinChannel(token: String?, channelName: String, optionalInfo: String?, uid: Int): Int {
        this.token = token
        this.channelName = channelName
        localUid = if (uid != 0) uid else Random.nextInt(1, Int.MAX_VALUE)
        val elapsed = (SystemClock.elapsedRealtime() - createdAt).toInt()
        // In this stub, both handler callbacks run synchronously inside joinChannel with no
        // network join, whereas Agora's engine joins asynchronously and calls the handler later
        // from its own thread.
        handler.onJoinChannelSuccess(channelName, localUid, elapsed)
        // This stub reports the uid as text rather than the account given to
        // registerLocalUserAccount, which Agora's engine reports.
        handler.onLocalUserRegistered(localUid, localUid.toString())
        return 0
    }

    fun leaveChannel(): Int {
        channelName = null
        remoteCanvases.clear()
        remoteStreamTypes.clear()
        handler.onLeaveChannel()
        return 0
    }

    fun setupLocalVideo(canvas: VideoCanvas) { localCanvas = canvas }
    fun setupRemoteVideo(canvas: VideoCanvas) { remoteCanvases[canvas.uid] = canvas }
    fun setRemoteVideoStreamType(uid: Int, type: Int) { remoteStreamTypes[uid] = type }
    fun setBeautyEffectOptions(enabled: Boolean, options: BeautyOptions) {
        beautyEnabled = enabled
        beautyOptions = options
    }
    fun setVideoSource(source: IVideoSource) { videoSource = source }

    companion object {
        private var instance: RtcEngine? = null

        @JvmStatic
        fun create(context: Context, appId: String, handler: IRtcEngineEventHandler): RtcEngine =
            RtcEngine(context, appId, handler).also { instance = it }

        @JvmStatic
        fun destroy() {
            instance?.takeIf { it.channelName != null }?.leaveChannel()
            instance = null
        }

        @JvmStatic
        fun CreateTextureView(context: Context): TextureView = TextureView(context)

        @JvmStatic
        fun CreateRendererView(context: Context): SurfaceView = SurfaceView(context)
    }
}
