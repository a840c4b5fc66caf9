/*
 * Runs one side of a one-to-one video call: once camera and audio permissions are granted it
 * starts the engine and builds the local preview, and the engine callbacks then place the remote
 * view. Local video takes one of two paths chosen by the call's beautify value. At 2, frames go
 * through a FaceUnity preprocessor and a custom camera pipeline that feeds the engine; at any
 * other value the engine captures itself and raw frames are observed through MediaPreProcessing.
 * When the current user is the liver, a timer periodically flags the preprocessor to capture a
 * frame, which is saved and uploaded for review. Gift and chat data arrive through view-model
 * observers and are shown in a panel, in animations and in a string list.
 */
package tech.telbebex.livechat.app.call

import android.Manifest
import android.util.TypedValue
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.faceunity.FURenderer
import com.faceunity.utils.CameraUtils

import io.agora.advancedvideo.rawdata.MediaDataObserverPlugin
import io.agora.advancedvideo.rawdata.MediaDataVideoObserver
import io.agora.advancedvideo.rawdata.MediaPreProcessing
import io.agora.capture.video.camera.CameraStateListener
import io.agora.capture.video.camera.CameraVideoChannel
import io.agora.capture.video.camera.CameraVideoManager
import io.agora.capture.video.camera.FrameExtraInfo
import io.agora.capture.video.camera.VideoModule
import io.agora.framework.PreprocessorFaceUnity
import io.agora.framework.RtcVideoConsumer
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.BeautyOptions
import io.agora.rtc.video.VideoCanvas

import java.io.File
import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.chat.GiftRecordMessage
import tech.telbebex.livechat.app.api.chat.Message
import tech.telbebex.livechat.app.api.other.BeautyUtils
import tech.telbebex.livechat.app.api.social.Gift
import tech.telbebex.livechat.app.api.social.SendGiftRequest
import tech.telbebex.livechat.app.app.AppData

import app.live.chat.main.base.BaseViewModelProvider
import app.live.chat.main.call.BaseCallActivity
import app.call.CallViewModel
import app.call.MessageAdapter
import app.live.chat.main.databinding.ActivityVideoCallBinding
import app.live.chat.main.gift.GiftViewModel
import app.live.chat.main.gift.panel.GiftPanelDialog
import lib.app.core.main.util.ActivityWindowHelper as ActivityHelper
import app.util.DebugTools
import app.live.chat.main.util.InputUtils
import app.live.chat.main.util.KeyboardUtils
import app.util.PermissionRequest
import app.live.chat.main.util.ResponseHandler
import app.util.ToastUtils
import app.dialog.AlertDialogBuilder
import app.live.chat.main.widget.GiftAnimationDialog
import app.live.chat.main.widget.RoundedOutlineProvider
import timber.log.Timber

/**
 * MediaDataVideoObserver is implemented so the raw-data plugin can call onCaptureVideoFrame on the
 * non-FaceUnity path; initVideo registers this observer and onRelease removes it.
 */
class VideoCallActivity : BaseCallActivity<CallViewModel, ActivityVideoCallBinding>(), MediaDataVideoObserver {
    private var remoteVideoView: SurfaceView? = null
    private var localVideoView: TextureView? = null
    private var chatAdapter: MessageAdapter? = null
    private var mediaDataObserver: MediaDataObserverPlugin? = null

    //美颜
    private var faceUnityRenderer: FURenderer? = null
    /**
     * Also created on the non-FaceUnity path with a null renderer, where it only carries the
     * screenshot flag and the shotImage callback.
     */
    private var faceUnityPreprocessor: PreprocessorFaceUnity? = null
    /**
     * Non-null only on the beautify == 2 path; onRelease treats it as the signal that camera
     * capture and video channel 0 must be stopped.
     */
    private var cameraVideoManager: CameraVideoManager? = null

    //审核截图
    private var scheduledExecutorService: ScheduledExecutorService? = null

    //礼物
    private var giftViewModel: GiftViewModel? = null
    private var giftDialog: GiftAnimationDialog? = null
    private var giftPanel: GiftPanelDialog? = null
    /**
     * Refilled from scratch each time a gift list response arrives, and this same list instance is
     * handed to the new GiftPanelDialog.
     */
    private val giftList = ArrayList<Gift>()

    // 聊天
    private val chatMessages: MutableList<String> = ArrayList()

    // 0 对方大画面, 1 自己大画面, 2 隐藏小画面
    private val defaultLayoutMode = 1
    /**
     * Starts at 0 while defaultLayoutMode is 1, so the first applyVideoLayout(1) passes the
     * same-mode check and is applied. A first call with 0 is ignored, because applyVideoLayout
     * returns when the mode is unchanged.
     */
    private var layoutMode = 0

    override fun viewModelClass(): Class<CallViewModel> {
        return CallViewModel::class.java
    }

    override fun layoutRes(): Int {
        return R.layout.activity_video_call
    }

    override fun onCreate() {
        super.onCreate()
        // Created from this activity alongside the inherited viewModel, so gift loading and
        // sending results arrive on the observer below.
        giftViewModel = BaseViewModelProvider(this).get(GiftViewModel::class.java)
        // Hanging up only marks the call as exited and closes the chat input; the capture and
        // renderer teardown runs in onRelease.
        binding.btnHangUp.setOnClickListener {
            exitCall()
            hideInputPanel()
        }
        // Only the IME send action is consumed; returning false for any other action lets the
        // default editor handling continue.
        binding.etChat.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendChatMessage()
                return@setOnEditorActionListener true
            }
            false
        }

        // The result LiveData carries Responses told apart by protocol: 1 holds the gift list to
        // show in a new panel, and 2 wraps the send-gift response. Any other protocol value is
        // ignored.
        giftViewModel!!.result.observe(this, object : Observer<Any?> {
            override fun onChanged(value: Any?) {
                val response = value as Response<*>
                if (response.protocol == 1) {
                    giftList.clear()
                    giftList.addAll((response.data as List<Gift>))
                    // A fresh panel is built on each list response rather than reused, so the
                    // latest list and send callback are wired in.
                    giftPanel = GiftPanelDialog(
                            this@VideoCallActivity,
                            giftList
                    )
                    // Sending goes through the gift view model for the current call, and its
                    // outcome comes back on this same observer as protocol 2.
                    giftPanel!!.onGiftSend = { gift: Gift ->
                        giftViewModel!!.sendGift(viewModel.call!!, gift)
                    }
                    giftPanel?.show()
                } else if (response.protocol == 2) {
                    val sendGift = response.data as Response<SendGiftRequest>
                    // ResponseHandler receives the response before the success check, so it sees
                    // failures too, while success additionally plays the animation.
                    ResponseHandler.handle(
                            this@VideoCallActivity,
                            sendGift
                    )
                    if (sendGift.isSuccess) {
                        val gift: Gift = sendGift.data!!.gift
                        val url = gift.svgaUrl
                        // The animation is shown only for a non-null, non-blank svgaUrl; a gift
                        // without one produces no animation.
                        if (!(url == null || url.isBlank())) {
                            showSvgaGift(
                                sendGift.data!!.gift.svgaUrl
                            )
                        }
                    }
                }
            }
        })
        // Messages are ignored until initVideo has created chatAdapter, because the list view has
        // no adapter before then.
        viewModel.messages.observe(this, object : Observer<Any?> {
            override fun onChanged(value: Any?) {
                if (chatAdapter != null) {
                    refreshChatMessages(value as List<Message<*>>)
                }
            }
        })
    }

    /**
     * The input panel closes and the base release runs first; then the screenshot timer stops, so
     * no new capture flags are raised while capture shuts down.
     */
    override fun onRelease() {
        hideInputPanel()
        super.onRelease()
        if (scheduledExecutorService != null) {
            scheduledExecutorService!!.shutdown()
        }
        if (cameraVideoManager != null) {
            // Pre-processing is disabled before capture stops. The loop then blocks, polling every
            // 10 ms, until channel 0 reports that its capture has ended, and only then is the
            // channel stopped.
            faceUnityPreprocessor?.enablePreProcess(false)
            cameraVideoManager?.stopCapture()
            val channel = VideoModule.instance()
                    .getVideoChannel(0) as CameraVideoChannel?
            if (channel != null) {
                while (channel.hasCaptureStarted()) {
                    Thread.sleep(10)
                }
                VideoModule.instance().stopChannel(0)
            }
            cameraVideoManager = null
        }
        // The renderer surface is released only after the camera pipeline above has been stopped.
        if (faceUnityRenderer != null) {
            faceUnityRenderer!!.onSurfaceDestroyed()
        }
        // Set only on the raw-data path: removes this observer and the plugin buffers, then
        // releases the native pre-processing hook.
        if (mediaDataObserver != null) {
            mediaDataObserver!!.removeVideoObserver(this)
            mediaDataObserver!!.removeAllBuffer()
            MediaPreProcessing.releasePoint()
        }
    }

    /**
     * The video, offline and mute callbacks in this handler act only for the other party's uid,
     * which is looked up from the call using the current user's id.
     */
    override fun createRtcEventHandler(): IRtcEngineEventHandler {
        return RtcEventHandler()
    }

    override fun onMessage(response: Response<Any?>) {
        // The base class handles every protocol first. Protocol 4 then refreshes an open gift
        // panel with the current user from AppData, and protocol 6 passes its string data straight
        // to a gift animation dialog.
        super.onMessage(response)
        if (response.protocol == 4) {
            if (giftPanel != null) {
                giftPanel!!.updateUser(
                        AppData.currentUser!!)
            }
        } else if (response.protocol == 6) {
            giftDialog = GiftAnimationDialog(
                    this,
                    false,
                    response.data as String
            )
            giftDialog!!.show()
        }
    }

    override fun initData() {
        // The connect timer view is handed to the base class before engine setup; onUserJoined
        // later makes it visible.
        timerConnect = binding.timerConnect
        val request = PermissionRequest(this)
        request.setPermissions(
                listOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
        )
        request.setRationale("视频聊天需要您同意权限申请")
        // The engine is initialised only after all four permissions are granted; a denial closes
        // the activity instead of starting a call.
        request.setOnGranted {
            initRtc()
        }
        request.setOnDenied {
            // Receive Permission Denied result
            finish()
        }
        request.request()
    }

    override fun initVideo() {
        super.initVideo()
        // beautify selects the capture path. At 2, FaceUnity runs with a custom camera pipeline;
        // any other value lets the engine capture and turns on its built-in beauty only when the
        // value is 1.
        if (viewModel.call!!.beautify == 2) {
            // 初始化美颜
            if (faceUnityRenderer == null) {
                faceUnityRenderer = FURenderer.Builder(this)
                        .inputImageOrientation(CameraUtils.getCameraOrientation(1))
                        .inputTextureType(1)
                        .build()
                if (AppData.beautySetting != null) {
                    BeautyUtils.toModel(
                            AppData.beautySetting!!)
                }
                Timber.d("init mFURenderer")
            }
            // A new texture view replaces whatever the local container held, so repeated calls
            // never stack previews.
            localVideoView = RtcEngine.CreateTextureView(this)
            setRoundedClip(localVideoView!!)
            if (binding.flLocalVideo.childCount > 0) {
                binding.flLocalVideo.removeAllViews()
            }
            binding.flLocalVideo.addView(localVideoView)
            // The preprocessor and camera manager are created once. The preprocessor wraps the
            // renderer and reports requested screenshots through shotImage, whose pixels are saved
            // to a file and queued for upload.
            if (cameraVideoManager == null) {
                faceUnityPreprocessor = PreprocessorFaceUnity(
                        faceUnityRenderer,
                        object : PreprocessorFaceUnity.Callback {
                            override fun shotImage(dataBuffer: IntArray, width: Int, height: Int) {
                                uploadVerifyImage(saveFrame(dataBuffer, width, height))
                            }
                        }
                )
                cameraVideoManager = CameraVideoManager(this, faceUnityPreprocessor)
                cameraVideoManager!!.setCameraStateListener(object : CameraStateListener {
                    override fun onFirstCameraFrameAvailable(info: FrameExtraInfo) {
                        // 摄像头有画面显示后给出回调
                    }

                    override fun onCameraReady() {
                        //已连接上摄像头
                    }

                    override fun onCameraStopped() {
                        //已关闭摄像头
                    }

                    // Camera failures show a dialog that cannot be cancelled, so the user can only
                    // dismiss it through the button that ends the call.
                    override fun onCameraError(error: Int) {
                        //摄像头异常
                        val e = when (error) {
                            CameraVideoManager.CAMERA_CONNECT_FAIL -> "相机驱动程序执行失败"
                            CameraVideoManager.CAMERA_OPEN_FAIL -> "相机打开失败"
                            else -> "其他错误"
                        }
                        val builder = AlertDialogBuilder(this@VideoCallActivity)
                        builder.setTitle("摄像头异常")
                        builder.setMessage(e)
                        builder.setCancelable(false)
                        builder.setPositiveButton(
                            "好的"
                        ) { exitCall() }
                        builder.show()
                    }
                })
            }
            // Before capture starts, it is configured as 1280x720 at 24 fps on facing 0 with a
            // mirrored local preview. The engine is switched to RtcVideoConsumer as its video
            // source, so it sends the pipeline's frames instead of capturing the camera itself.
            cameraVideoManager?.setPictureSize(1280, 720)
            cameraVideoManager?.setFrameRate(24)
            cameraVideoManager?.setFacing(0)
            cameraVideoManager?.setLocalPreviewMirror(1)
            cameraVideoManager?.setLocalPreview(localVideoView)
            if (rtcEngine != null) {
                rtcEngine!!.setVideoSource(RtcVideoConsumer())
            }
            // The renderer surface is set up before startCapture is called.
            faceUnityRenderer?.onSurfaceCreated()
            cameraVideoManager?.startCapture()
        } else {
            // On the engine-capture path, a preprocessor without a renderer still holds the
            // screenshot flag and callback that onCaptureVideoFrame uses.
            faceUnityPreprocessor = PreprocessorFaceUnity(
                    null,
                    object : PreprocessorFaceUnity.Callback {
                        override fun shotImage(dataBuffer: IntArray, width: Int, height: Int) {
                            uploadVerifyImage(saveFrame(dataBuffer, width, height))
                        }
                    })
            // Wires the shared plugin instance into native pre-processing and registers this
            // activity, so captured frames reach onCaptureVideoFrame.
            mediaDataObserver = MediaDataObserverPlugin.the()
            MediaPreProcessing.setCallback(mediaDataObserver)
            MediaPreProcessing.setVideoCaptureByteBuffer(mediaDataObserver!!.byteBufferCapture)
            mediaDataObserver!!.addVideoObserver(this)
            localVideoView = RtcEngine.CreateTextureView(this)
            setRoundedClip(localVideoView!!)
            if (binding.flLocalVideo.childCount > 0) {
                binding.flLocalVideo.removeAllViews()
            }
            binding.flLocalVideo.addView(localVideoView)
            // Engine beauty is on only for beautify 1, and setupLocalVideo renders the engine's
            // own capture into the new texture view.
            rtcEngine?.setBeautyEffectOptions(
                    viewModel.call!!.beautify == 1,
                    BeautyOptions(1, 0.7f, 1.0f, 0.1f)
            )
            rtcEngine?.setupLocalVideo(VideoCanvas(localVideoView))
        }
        // Review screenshots are scheduled only when the current user is the liver and
        // verifyInterval is positive. With an interval of 30, the flag is raised at 1 s, 31 s, 61
        // s and so on. The task only sets the flag; a frame is taken when capture code next checks
        // it.
        if (viewModel.call!!.liverId == viewModel.currentUser().id) {
            Timber.d(
                    "审核截图间隔, verifyInterval:%d",
                viewModel.call!!.verifyInterval
            )
            if (viewModel.call!!.verifyInterval > 0) {
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
                scheduledExecutorService!!.scheduleAtFixedRate(
                        // 定时请求一帧截图用于审核
                        { faceUnityPreprocessor?.setNeedPic(true) },
                1,
                viewModel.call!!.verifyInterval,
                    TimeUnit.SECONDS
                )
            }
        }

        // 显示消息列表
        chatAdapter = MessageAdapter(chatMessages)
        // Chat rendering starts here, and only from this point does the messages observer set in
        // onCreate refresh the list.
        binding.lvChat.adapter = chatAdapter
        ActivityHelper(
                this,
                true,
          null
        )
    }

    /**
     * Reuses the giftDialog field, so only the latest animation dialog stays referenced.
     */
    private fun showSvgaGift(url: String?) {
        giftDialog = GiftAnimationDialog(this, false, url)
        giftDialog!!.show()
    }

    /**
     * Without an upload token, the saved frame is only logged and not uploaded. The upload runs on
     * the IO dispatcher inside the lifecycle scope's context, so it is cancelled with that scope.
     */
    private fun uploadVerifyImage(file: File) {
        if (viewModel.uploadToken == null) {
            Timber.d("七牛云上传token未就绪")
        } else {
            CoroutineScope(lifecycleScope.coroutineContext + Dispatchers.IO).launch {
                viewModel.uploadVerifyImage(file)
            }
        }
    }

    /**
     * Rebuilds the whole list on each update: a fixed notice line first, then text messages
     * (protocol 1) as "name: body" and gift records (protocol 7) with gift name and count; other
     * protocols are skipped. The sender gets the current user's nickname when senderId matches
     * that user, otherwise the chat partner's.
     */
    private fun refreshChatMessages(list: List<Message<*>>) {
        chatMessages.clear()
        chatMessages.add("欢迎来到直播间，严禁未成年人进行直播或打赏，请大家遵守、监督。直播间内严禁出现违法违规、低俗色情、吸烟酗酒等内容，若有违规行为请及时举报。如主播在直播过程中以陪玩、送礼等方式诱导打赏、私下交易，请谨慎判断，以防人身或财产损失。请大家注意财产安全，谨防网络诈骗。")
        for (message in list) {
            val userId = message.senderId
            val name = if (userId == message.currentUser!!.id) message.currentUser!!.nickname else message.chatUser!!.nickname
            val protocol = message.protocol
            if (protocol == 1) {
                chatMessages.add("$name: ${message.body}")
            } else if (protocol == 7) {
                val msg = message.body as GiftRecordMessage
                chatMessages.add(if (userId == message.currentUser!!.id
                ) "$name: 赠送礼物\"${msg.name}\"x${msg.count}" else "$name: 赠送礼物\"${msg.name}\"x${msg.count}")
            }
        }
        // Above four entries (the notice plus four messages) the list height is fixed at 170 dp.
        // With three messages the size is 4, so the height is left as it was.
        if (chatMessages.size > 4) {
            val layoutParams = binding.lvChat.layoutParams as LinearLayout.LayoutParams
            layoutParams.height = ToastUtils.dpToPx(170)
            binding.lvChat.layoutParams = layoutParams
        }
        chatAdapter!!.notifyDataSetChanged()
    }

    /**
     * applyDimension returns a float, which toInt truncates; at a density of 2.0, 103 dp becomes
     * 206 px.
     */
    fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    override fun onExit() {
        exitCall()
        super.onExit()
    }

    /**
     * Supplies the wait page's video view to the base class.
     */
    override fun getVideoView(): VideoView? {
        return binding.waitPage.liverVV
    }

    /**
     * Restores the button row, hides the input area and closes the keyboard; called after sending,
     * on hang-up and on release.
     */
    private fun hideInputPanel() {
        binding.llBtn.visibility = View.VISIBLE
        binding.viewInput.visibility = View.GONE
        KeyboardUtils.hide(binding.etChat)
    }

    /**
     * 退出通话
     */
    private fun exitCall() {
        // Rebinding the view model makes the layout pick up the exited flag; this method does not
        // leave the channel itself.
        viewModel.exited = true
        binding.setViewModel(viewModel)
    }

    private fun setRoundedClip(view: View) {
        // A 5 dp rounded outline; clipToOutline must be enabled for the outline to actually cut
        // the view's corners.
        view.outlineProvider = RoundedOutlineProvider(ToastUtils.dpToPx(5))
        view.clipToOutline = true
    }

    private fun sendChatMessage() {
        val content = binding.etChat.text.toString()
        // 输入不能为空格
        if (InputUtils.isBlank(content)) {
            return
        }
        // 判断余额是否充足
        if (!viewModel.currentUser().hasEnoughPaper()) {
            val builder = AlertDialogBuilder(this)
            builder.setTitle("充值提醒")
            builder.setMessage("纸条和余额不足，请充值")
            builder.setPositiveButton("去充值") { DebugTools.openRecharge() }
            builder.setNegativeButton { }
            builder.show()
            return
        }
        // 发送到服务器
        viewModel.sendMessage(Message(
                        1, content
        ))
        binding.etChat.setText("")
        hideInputPanel()
    }

    /**
     * 设置视频显示
     *
     * @param mode 0 对方大画面, 1 自己大画面, 2 隐藏自己的小画面, 其他 隐藏对方画面
     */
    private fun applyVideoLayout(mode: Int) {
        // Nothing changes until both views exist, and a repeated mode is a no-op; layoutMode
        // records the new mode before the views are rearranged.
        if (remoteVideoView == null || localVideoView == null) {
            return
        }
        if (layoutMode == mode) {
            return
        }
        layoutMode = mode
        when (mode) {
            0 -> {
                // 0 对方大画面
                binding.flLocalVideo.visibility = View.VISIBLE
                localVideoView!!.visibility = View.VISIBLE
                binding.flRemoteVideo.visibility = View.VISIBLE
                remoteVideoView!!.visibility = View.VISIBLE
                alignSmallWindow(binding.flLocalVideo)
                alignFullScreen(binding.flRemoteVideo)
                // The remote surface fills the screen beneath the small local texture view, so
                // overlay ordering is cleared and only the local window keeps rounded corners.
                remoteVideoView!!.setZOrderMediaOverlay(false)
                setRoundedClip(localVideoView!!)
                remoteVideoView!!.clipToOutline = false
            }
            1 -> {
                // 1 自己大画面
                binding.flLocalVideo.visibility = View.VISIBLE
                localVideoView!!.visibility = View.VISIBLE
                binding.flRemoteVideo.visibility = View.VISIBLE
                remoteVideoView!!.visibility = View.VISIBLE
                alignSmallWindow(binding.flRemoteVideo)
                alignFullScreen(binding.flLocalVideo)
                // The remote SurfaceView is now the small window; media-overlay ordering draws its
                // surface above the full-screen local view, which loses its rounded clip.
                remoteVideoView!!.setZOrderMediaOverlay(true)
                localVideoView!!.clipToOutline = false
                setRoundedClip(remoteVideoView!!)
            }
            2 -> {
                // 2 隐藏 小画面
                binding.flLocalVideo.visibility = View.GONE
                localVideoView!!.visibility = View.GONE
                alignFullScreen(binding.flRemoteVideo)
                remoteVideoView!!.clipToOutline = false
            }
            else -> {
                // 隐藏对方画面, 自己全屏
                binding.flRemoteVideo.visibility = View.INVISIBLE
                // Any mode value other than 0, 1 or 2 hides the remote side and lets the local
                // preview fill the screen.
                remoteVideoView!!.visibility = View.GONE
                alignFullScreen(binding.flLocalVideo)
                localVideoView!!.clipToOutline = false
            }
        }
    }

    /**
     * MATCH_PARENT anchored top-start fills the RelativeLayout parent, and the parent is asked to
     * lay out again so the new params take effect.
     */
    private fun alignFullScreen(layout: FrameLayout) {
        val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        params.addRule(RelativeLayout.ALIGN_PARENT_START)
        layout.layoutParams = params
        layout.parent.requestLayout()
    }

    /**
     * 右上角小窗
     */
    private fun alignSmallWindow(layout: FrameLayout) {
        // A 103x184 dp window placed 15 dp from the top and end edges; bringToFront keeps it drawn
        // above the full-screen container.
        val params = RelativeLayout.LayoutParams(
                dpToPx(103),
                dpToPx(184)
        )
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        params.addRule(RelativeLayout.ALIGN_PARENT_END)
        params.setMargins(0, dpToPx(15), dpToPx(15), 0)
        layout.layoutParams = params
        layout.parent.requestLayout()
        layout.bringToFront()
    }

    override fun onCaptureVideoFrame(
            data: ByteArray,
            frameIndex: Int,
            width: Int,
            height: Int,
            size: Int,
            yStride: Int,
            uStride: Int,
            vStride: Int,
          rotation: Int,
          renderTimeMs: Long
    ) {
        // On the raw-data path, this is where a requested review screenshot is taken: while the
        // flag is set, the captured bytes with their width and height go to takePicture.
        if (faceUnityPreprocessor != null && faceUnityPreprocessor!!.needPic()) {
            faceUnityPreprocessor!!.takePicture(data, width, height)
        }
    }

    /**
     * Required by the observer interface; pre-encode and rendered frames are not used here.
     */
    override fun onPreEncodeVideoFrame(
            data: ByteArray,
        format: Int,
        width: Int,
        height: Int,
          size: Int,
          yStride: Int,
          uStride: Int,
          vStride: Int,
          rotation: Int,
          renderTimeMs: Long
    ) {
    }

    override fun onRenderVideoFrame(
            uid: Int,
            data: ByteArray,
        format: Int,
        width: Int,
        height: Int,
          size: Int,
          yStride: Int,
          uStride: Int,
          vStride: Int,
          rotation: Int,
          renderTimeMs: Long
    ) {
    }

    /**
     * Callbacks that touch views post that work to the UI thread with runOnUiThread.
     */
    inner class RtcEventHandler : IRtcEngineEventHandler() {
        override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
            if (uid != viewModel.call!!.getOtherUid(viewModel.currentUser().id)) {
                return
            }

            // Engine callbacks arrive off the main thread, so the view and layout changes are
            // posted to the UI thread.
            runOnUiThread {
                // Once the first remote frame is decoded, builds the remote renderer cropped to
                // fill and tagged with the uid, and starts it on the low stream. The default
                // layout then shows local video full screen with remote in the top-right window.
                remoteVideoView = RtcEngine.CreateRendererView(this@VideoCallActivity)
                binding.flRemoteVideo.addView(remoteVideoView)
                remoteVideoView!!.tag = uid
                rtcEngine!!.setupRemoteVideo(VideoCanvas(remoteVideoView, Constants.RENDER_MODE_HIDDEN, uid))
                rtcEngine!!.setRemoteVideoStreamType(uid, Constants.VIDEO_STREAM_LOW)
                applyVideoLayout(defaultLayoutMode)
            }
        }

        // Receive remote video frame size and rotation
        override fun onVideoSizeChanged(uid: Int, width: Int, height: Int, rotation: Int) {
            if (uid != viewModel.call!!.getOtherUid(viewModel.currentUser().id)) {
                return
            }
            // With videoOnBig set to true, this switches the remote stream to the high-quality
            // stream once its size is reported.
            val videoOnBig = true
            rtcEngine!!.setRemoteVideoStreamType(
                    uid,
                if (videoOnBig) Constants.VIDEO_STREAM_HIGH else Constants.VIDEO_STREAM_LOW
            )
        }

        override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {}

        // Remote user leaving the channel or change video to audio.
        override fun onUserOffline(uid: Int, reason: Int) {
            if (uid != viewModel.call!!.getOtherUid(viewModel.currentUser().id)) {
                return
            }
            // A voluntary quit ends the call, and a dropped connection changes nothing here.
            // Becoming an audience empties the remote container and clears remoteVideoView before
            // mode 0 is requested.
            when (reason) {
                Constants.USER_OFFLINE_QUIT -> {
                    // 用户主动离开
                    runOnUiThread { exitCall() }
                }
                Constants.USER_OFFLINE_DROPPED -> {
                }
                Constants.USER_OFFLINE_BECOME_AUDIENCE -> {
                    runOnUiThread {
                        if (binding.flRemoteVideo == null) {
                            return@runOnUiThread
                        }
                        binding.flRemoteVideo.removeAllViews()
                        remoteVideoView = null
                        applyVideoLayout(0)
                    }
                }
            }
        }

        override fun onUserMuteVideo(uid: Int, muted: Boolean) {
            if (uid != viewModel.call!!.getOtherUid(viewModel.currentUser().id)) {
                return
            }
            runOnUiThread {
                // Resumed video selects mode 1 and muted video selects mode 0; applyVideoLayout
                // skips either one if that mode is already set.
                if (!muted) {
                    applyVideoLayout(1)
                } else {
                    applyVideoLayout(0)
                }
            }
        }

        override fun onLocalUserRegistered(uid: Int, userAccount: String) {
            super.onLocalUserRegistered(uid, userAccount)
            // Stores the engine-assigned uid on the call object.
            viewModel.call!!.localUid = uid
        }

        /**
         * Not filtered by uid: any joining user applies the default layout and shows the connect
         * timer and the local container.
         */
        override fun onUserJoined(uid: Int, elapsed: Int) {
            runOnUiThread {
                applyVideoLayout(defaultLayoutMode)
                timerConnect.visibility = View.VISIBLE
                binding.flLocalVideo.visibility = View.VISIBLE
            }
        }
    }
}
