/*
 * Drives a video call screen from start to end; subclasses supply the view model class, the
 * layout, the video view and the RTC event handler. onCreate restores or parses the call, binds
 * the layout, listens to result and to MessageBus, and then calls initData, which leads to
 * initRtc. initRtc joins the channel, and initVideo rings under a 60 s timeout until RtcRelay sees
 * the other party join and calls connect. connect starts the clock, the user fetches and a
 * keep-alive loop. stopCall ends the call once, and releaseResources frees the engine and the
 * listener once.
 */
package app.live.chat.main.call

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.Chronometer
import android.widget.VideoView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.lifecycleScope
import app.call.AccountPageAction
import app.call.CallTimeoutTimer
import app.call.CallViewModel
import app.call.GetCallUserCoroutine
import app.call.GetCurrentUserCoroutine
import app.call.HangUpCallCoroutine
import app.call.KeepAliveCoroutine
import app.call.LoopCompletionListener
import app.call.ReturnAction
import app.dialog.AlertDialogBuilder
import app.dialog.RecordCallTimeCoroutine
import app.live.chat.main.base.BaseViewModelProvider
import app.live.chat.main.util.ResponseHandler
import app.message.MessageBus
import app.util.JsonUtils
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import java.io.File
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.api.chat.GiftRecordMessage
import tech.telbebex.livechat.app.api.chat.Message
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData
import timber.log.Timber

/** The call flow shared by the call screens; the call comes as JSON in the "call" extra. */
abstract class BaseCallActivity<VM : CallViewModel, B : ViewDataBinding> : AppCompatActivity() {
    lateinit var viewModel: VM
    lateinit var binding: B
    lateinit var timerConnect: Chronometer
    var rtcEngine: RtcEngine? = null
    private var timeoutTimer: CallTimeoutTimer? = null
    private var keepAliveJob: Job? = null
    private var lowBalance: Dialog? = null
    /**
     * Set once by releaseResources. connect checks it, so a join event that arrives after release
     * starts nothing.
     */
    private var released = false
    /**
     * MessageBus may call from any thread, so each message is moved to the UI thread. The same
     * instance is kept so that it can be removed later.
     */
    private val messageListener: (Response<Any?>) -> Unit = { runOnUiThread { onMessage(it) } }

    abstract fun viewModelClass(): Class<VM>

    abstract fun layoutRes(): Int

    /** asks the permissions, then calls [initRtc] */
    abstract fun initData()

    open fun onCreate() {}

    open fun getVideoView(): VideoView? = null

    open fun createRtcEventHandler(): IRtcEngineEventHandler = object : IRtcEngineEventHandler() {}

    open fun onRelease() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = BaseViewModelProvider(this).get(viewModelClass())
        // After a configuration change the view model still holds the call, so the extra is parsed
        // only the first time. A missing extra throws.
        if (viewModel.call == null) viewModel.call = JsonUtils.fromJson(intent.getStringExtra("call")!!, Call::class.java)
        binding = DataBindingUtil.setContentView(this, layoutRes())
        viewModel.result.observe(this) { onResult(it) }
        MessageBus.listeners += messageListener
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onExit()
        })
        onCreate()
        initData()
    }

    private fun onResult(r: Response<*>) {
        // Protocol 3 shows at most one low-balance dialog at a time. Protocol 5 carries a nested
        // response whose user becomes the chatter. Protocol 7 ends the call, and any other
        // protocol goes to ResponseHandler.
        when (r.protocol) {
            3 -> if (lowBalance?.isShowing != true) lowBalance = AlertDialogBuilder(this).apply {
                setTitle("余额不足")
                setMessage("余额不足一分钟通话，请充值")
                setCancelable(false)
                setPositiveButton("去充值", AccountPageAction(this@BaseCallActivity))
                setNegativeButton("结束通话", ReturnAction(this@BaseCallActivity))
            }.show()
            5 -> (r.data as Response<*>).let { if (it.isSuccess) viewModel.chatter = it.data as User? else ResponseHandler.handle(this, it) }
            7 -> onExit()
            else -> ResponseHandler.handle(this, r)
        }
    }

    open fun initRtc() {
        val call = viewModel.call!!
        // The engine reports to RtcRelay, which forwards each event to the subclass handler and
        // also watches for the other party. A missing config gives an empty app id.
        val engine = RtcEngine.create(this, AppData.appConfig?.agoraAppId.orEmpty(), RtcRelay(createRtcEventHandler()))
        rtcEngine = engine
        engine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
        engine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
        engine.enableVideo()
        // Joins with the caller uid when the current user placed the call, and otherwise with the
        // liver uid.
        engine.joinChannel(call.rtcToken, call.channel, null, if (call.callerId == viewModel.currentUser().id) call.callerUid else call.liverUid)
        initVideo()
    }

    /** the wait page rings until [connect], for at most 60 s */
    open fun initVideo() {
        val call = viewModel.call!!
        // Only the liver loads an upload token, and only when verifyInterval is above 0. This runs
        // even for a call that is already connected.
        if (call.liverId == viewModel.currentUser().id && call.verifyInterval > 0) viewModel.loadUploadToken()
        // A recreated screen for a connected call skips the ringtone and the timeout.
        if (viewModel.connected) return
        getVideoView()?.run {
            setVideoURI(Settings.System.DEFAULT_RINGTONE_URI)
            setOnCompletionListener(LoopCompletionListener)
            start()
        }
        timeoutTimer = CallTimeoutTimer(this, 60_000, 1_000).apply { start() }
    }

    fun connect() {
        val vm = viewModel
        // Runs at most once per call and never after release, so repeated join events do nothing.
        if (vm.connected || released) return
        vm.connected = true
        vm.startTime = Date()
        vm.lastKeepAlive = Date()
        timeoutTimer?.cancel()
        getVideoView()?.run {
            stopPlayback()
            (parent as View).visibility = View.GONE
        }
        // The chronometer counts from now in elapsed real time, so it shows the talk time since
        // connecting.
        timerConnect.base = SystemClock.elapsedRealtime()
        timerConnect.start()
        vm.launchSafe { GetCallUserCoroutine(vm, vm.call!!.getOtherId(vm.currentUser().id)).run() }
        vm.launchSafe { GetCurrentUserCoroutine(vm).run() }
        // The loop lives in lifecycleScope, so it ends when the screen is destroyed or when
        // cancelTimers cancels the job. Each round waits 10 s after the previous one finishes.
        keepAliveJob = lifecycleScope.launch {
            while (true) {
                try {
                    KeepAliveCoroutine(vm).run()
                } catch (e: Exception) {
                    // Cancellation surfaces here as an exception. ensureActive rethrows it, so the
                    // loop stops instead of logging the cancellation and retrying.
                    ensureActive()
                    Timber.e(e)
                }
                delay(10_000)
            }
        }
    }

    /** the page's websocket: 1 a chat message, 7 a gift record (both with fromId), 4 the current user changed */
    open fun onMessage(response: Response<Any?>) {
        val data = response.data as? Map<*, *> ?: return
        // Protocols 1 and 7 build a message, which is tagged with the payload's fromId and
        // appended to the chat. Other protocols add nothing, and a payload that is not a map is
        // ignored.
        when (response.protocol) {
            1 -> Message(1, data["content"].toString())
            // The count is read as any Number and converted to an Int, so a count of 3.0 becomes
            // 3.
            7 -> Message(7, GiftRecordMessage((data["gift"] as Map<*, *>)["name"].toString(), (data["count"] as Number).toInt()))
            4 -> {
                // Replaces the current user and rechecks the caller's balance against the call
                // price.
                AppData.currentUser = JsonUtils.convert(data, User::class.java)
                viewModel.buyCoin = AppData.currentUser!!.buyCoin
                viewModel.refreshCoins()
                null
            }
            else -> null
        }?.let { viewModel.addMessage(it.apply { senderId = data["fromId"].toString() }) }
    }

    open fun onExit() = stopCall()

    fun stopCall() {
        val vm = viewModel
        // endTime works as a once-only guard, so a second back press or a second exit result does
        // nothing.
        if (vm.endTime != null) return
        vm.endTime = Date()
        // The time record and the hang-up run on a scope of their own, so they still complete
        // after finish() destroys the screen. Recording happens before hanging up, and failures
        // are only logged.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                RecordCallTimeCoroutine(vm).invoke()
                HangUpCallCoroutine()()
            }.onFailure { Timber.e(it) }
        }
        rtcEngine?.leaveChannel()
        cancelTimers()
        releaseResources()
        finish()
    }

    fun cancelTimers() {
        timeoutTimer?.cancel()
        timerConnect.stop()
        keepAliveJob?.cancel()
    }

    fun releaseResources() {
        // The guard stops onDestroy from repeating the release after stopCall. RtcEngine.destroy
        // runs only if this screen created an engine.
        if (released) return
        released = true
        MessageBus.listeners -= messageListener
        getVideoView()?.stopPlayback()
        onRelease()
        if (rtcEngine != null) RtcEngine.destroy()
        rtcEngine = null
    }

    override fun onDestroy() {
        cancelTimers()
        releaseResources()
        super.onDestroy()
    }

    /** the ARGB frame as a JPEG in cacheDir */
    fun saveFrame(argb: IntArray, width: Int, height: Int) = File(cacheDir, "frame_${System.currentTimeMillis()}.jpg").also { f ->
        f.outputStream().use { Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
    }

    /** hands every event to the screen's handler; the other party joining connects the call */
    private inner class RtcRelay(private val h: IRtcEngineEventHandler) : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) = h.onJoinChannelSuccess(channel, uid, elapsed)
        override fun onLeaveChannel() = h.onLeaveChannel()
        override fun onError(err: Int) = h.onError(err)
        override fun onLocalUserRegistered(uid: Int, userAccount: String) = h.onLocalUserRegistered(uid, userAccount)
        override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) = h.onFirstRemoteVideoDecoded(uid, width, height, elapsed)
        override fun onVideoSizeChanged(uid: Int, width: Int, height: Int, rotation: Int) = h.onVideoSizeChanged(uid, width, height, rotation)
        override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) = h.onRemoteAudioStateChanged(uid, state, reason, elapsed)
        override fun onUserOffline(uid: Int, reason: Int) = h.onUserOffline(uid, reason)
        override fun onUserMuteVideo(uid: Int, muted: Boolean) = h.onUserMuteVideo(uid, muted)
        override fun onUserJoined(uid: Int, elapsed: Int) {
            h.onUserJoined(uid, elapsed)
            // connect touches views, so it is posted to the UI thread. Only the uid of the call's
            // other party connects the call.
            if (uid == viewModel.call!!.getOtherUid(viewModel.currentUser().id)) runOnUiThread { connect() }
        }
    }
}
