// Stand-in for Agora video capture module (not served): camera capture over android.hardware.Camera.
@file:Suppress("DEPRECATION")
package io.agora.capture.video.camera

import android.content.Context
import android.hardware.Camera
import android.view.TextureView
import io.agora.framework.PreprocessorFaceUnity

interface CameraStateListener {
    fun onFirstCameraFrameAvailable(info: FrameExtraInfo)
    fun onCameraReady()
    fun onCameraStopped()
    fun onCameraError(error: Int)
}

class FrameExtraInfo(val width: Int, val height: Int, val rotation: Int)

class CameraVideoChannel internal constructor(val id: Int) {
    @Volatile internal var started = false
    fun hasCaptureStarted() = started
}

class VideoModule private constructor() {
    private val channels = mutableMapOf<Int, CameraVideoChannel>()

    @Synchronized fun getVideoChannel(id: Int): CameraVideoChannel? = channels[id]
    @Synchronized internal fun channel(id: Int) = channels.getOrPut(id) { CameraVideoChannel(id) }
    @Synchronized fun stopChannel(id: Int) { channels.remove(id)?.started = false }

    companion object {
        private val module = VideoModule()
        @JvmStatic fun instance() = module
    }
}

class CameraVideoManager(val context: Context, private val preprocessor: PreprocessorFaceUnity?) {
    private var listener: CameraStateListener? = null
    private var camera: Camera? = null
    var width = 640; private set
    var height = 480; private set
    var frameRate = 15; private set
    var facing = Camera.CameraInfo.CAMERA_FACING_FRONT; private set
    var mirror = 0; private set
    var localPreview: TextureView? = null; private set

    fun setCameraStateListener(listener: CameraStateListener) { this.listener = listener }
    fun setPictureSize(width: Int, height: Int) { this.width = width; this.height = height }
    fun setFrameRate(fps: Int) { frameRate = fps }
    fun setFacing(facing: Int) { this.facing = facing }
    fun setLocalPreviewMirror(mode: Int) { mirror = mode }
    fun setLocalPreview(view: TextureView?) { localPreview = view }

    fun startCapture() {
        if (camera != null) return
        val info = Camera.CameraInfo()
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull { Camera.getCameraInfo(it, info); info.facing == facing }
        val cam = try {
            Camera.open(id ?: throw RuntimeException("no camera facing $facing"))
        } catch (e: RuntimeException) {
            listener?.onCameraError(CAMERA_OPEN_FAIL)
            return
        }
        camera = cam
        try {
            cam.parameters = cam.parameters.apply { setPreviewSize(width, height); previewFrameRate = frameRate }
        } catch (_: RuntimeException) {}
        val size = cam.parameters.previewSize
        val w = size?.width ?: width
        val h = size?.height ?: height
        val rotation = info.orientation
        var first = true
        try {
            localPreview?.let { v ->
                v.scaleX = if (mirror == 1) -1f else 1f
                v.surfaceTexture?.let { cam.setPreviewTexture(it) }
            }
            cam.setPreviewCallback { data, _ ->
                if (data == null) return@setPreviewCallback
                if (first) {
                    first = false
                    listener?.onFirstCameraFrameAvailable(FrameExtraInfo(w, h, rotation))
                }
                // In this stub, frames only feed the preprocessor's snapshot; they get no beauty
                // rendering and reach no consumer, unlike Agora's capture module.
                preprocessor?.let { if (it.enabled && it.needPic()) it.takePicture(data, w, h, true) }
            }
            cam.startPreview()
        } catch (e: Exception) {
            camera = null
            cam.release()
            listener?.onCameraError(CAMERA_CONNECT_FAIL)
            return
        }
        VideoModule.instance().channel(0).started = true
        listener?.onCameraReady()
    }

    fun stopCapture() {
        val cam = camera ?: return
        camera = null
        cam.setPreviewCallback(null)
        cam.stopPreview()
        cam.release()
        VideoModule.instance().getVideoChannel(0)?.started = false
        listener?.onCameraStopped()
    }

    companion object {
        const val CAMERA_CONNECT_FAIL = 1
        const val CAMERA_OPEN_FAIL = 2
    }
}
