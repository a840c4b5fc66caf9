/*
 * Drives a shared camera through the life of this view's surface, with all camera state kept in
 * CameraHolder. When the surface is created it opens a camera, preferring the first front-facing
 * one, then sets frame rate, recording hint, preview size, picture size and display orientation.
 * When the surface changes it attaches the surface, plus the preview callback if one is set, and
 * starts preview. When the surface is destroyed it stops and releases the camera, so
 * surfaceCreated must run before surfaceChanged.
 */
package tech.telbebex.livechat.app.cert.camera

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import lib.app.core.feature.cert.camera.CameraHolder
import java.io.IOException

class CameraSurfaceView : SurfaceView, SurfaceHolder.Callback {

    companion object {
        private val TAG = CameraSurfaceView::class.java.simpleName
    }

    private var mHolder: SurfaceHolder? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        mHolder = holder
        mHolder?.addCallback(this)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        val camera = CameraHolder.camera
        // Throws IllegalStateException if surfaceCreated did not leave a camera in CameraHolder.
        check(camera != null) { "Camera must be set when start preview" }
        try {
            val callback = CameraHolder.previewCallback
            // The preview callback is optional; when it is null, no callback is set here.
            if (callback != null) {
                camera.setPreviewCallback(callback)
            }
            CameraHolder.camera!!.setPreviewDisplay(holder)
            CameraHolder.camera!!.startPreview()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {

        // Throws instead of reopening while a camera is still held, for example when
        // surfaceDestroyed has not cleared it for an earlier surface.
        if (CameraHolder.camera != null) {
            throw RuntimeException("camera already initialized!")
        }

        val info = Camera.CameraInfo()
        val cameraCount = Camera.getNumberOfCameras()
        for (camIdx in 0 until cameraCount) {
            Camera.getCameraInfo(camIdx, info)
            // The first front-facing index wins and the loop stops there.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                CameraHolder.camera = Camera.open(camIdx)
                CameraHolder.cameraFacing = info.facing
                break
            }
        }

        // With no front camera, Camera.open() opens the first back-facing camera and the facing is
        // recorded as back.
        if (CameraHolder.camera == null) {
            CameraHolder.camera = Camera.open()
            CameraHolder.cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK
        }

        // Camera.open() returns null when the device has no back camera, so reaching this point
        // means no camera could be opened.
        if (CameraHolder.camera == null) {
            throw RuntimeException("Unable to open camera")
        }

        var max = 30
        val camera = CameraHolder.camera!!
        val params = camera.parameters
        val supportedFpsRange: List<IntArray> = params.supportedPreviewFpsRange
        // 遍历所有支持的帧率，选择恒定值min30000的帧率
        var fixedFpsFound = false
        val iterator = supportedFpsRange.iterator()
        while (iterator.hasNext()) {
            val fpsRange = iterator.next()
            // Only fixed ranges whose min equals max qualify, and only at exactly 30000, which is
            // 30 fps in the API's per-thousand units; for example [15000, 30000] is skipped.
            if (fpsRange[0] == fpsRange[1]) {
                if (fpsRange[0] == 30 * 1000) {
                    params.setPreviewFpsRange(fpsRange[0], fpsRange[1])
                    max = fpsRange[0]
                    fixedFpsFound = true
                    break
                }
            }
        }

        // 没有恒定帧率时使用当前帧率范围
        if (!fixedFpsFound) {
            val fps = IntArray(2)
            params.getPreviewFpsRange(fps)
            // With a current range of [15000, 30000] this gives 15000; with [30000, 30000] it
            // gives 30000.
            max = if (fps[0] == fps[1]) fps[0] else fps[1] / 2
        }

        params.setRecordingHint(true)
        // The fps and hint are applied before the parameters are read again, so the size settings
        // below start from them.
        CameraHolder.camera!!.parameters = params

        // 设置camera的宽高
        val previewParams = CameraHolder.camera!!.parameters
        val previewSizes: List<Camera.Size> = previewParams.supportedPreviewSizes
        // Both the preview size and the picture size below are chosen by findBestSize from the
        // supported list against the same 640x480 target.
        val bestSize: Camera.Size = CameraHolder.findBestSize(previewSizes, 640, 480)
        previewParams.setPreviewSize(bestSize.width, bestSize.height)
        CameraHolder.camera!!.parameters = previewParams

        // 设置 拍照 的宽高
        val pictureParams = CameraHolder.camera!!.parameters
        val pictureSizes: List<Camera.Size> = pictureParams.supportedPictureSizes
        val pictureSize: Camera.Size = CameraHolder.findBestSize(pictureSizes, 640, 480)
        pictureParams.setPictureSize(pictureSize.width, pictureSize.height)
        CameraHolder.camera!!.parameters = pictureParams

        CameraHolder.camera!!.setDisplayOrientation(CameraHolder.displayOrientation)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (null != CameraHolder.camera) {
            CameraHolder.camera!!.stopPreview()
            CameraHolder.camera!!.release()
            // Clearing the shared field lets a later surfaceCreated pass its already-initialized
            // check.
            CameraHolder.camera = null
        }
    }
}
