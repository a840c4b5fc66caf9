/*
 * Screen for liveness detection. It asks for the camera, closing on denial, and picks the front
 * camera when present. It stores the preview rotation in CameraHolder and then shows the camera
 * view.
 */
@file:Suppress("DEPRECATION")

package tech.telbebex.livechat.app.cert

import android.Manifest
import android.hardware.Camera
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import app.login.ToolbarConfig
import app.util.PermissionRequest
import app.util.ToastUtils
import lib.app.core.feature.cert.camera.CameraHolder
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.common.NavCommonLayout

class LiveDetectionActivity : AppCompatActivity() {
    /**
     * Null when the intent has no token.
     */
    val token get() = intent.getStringExtra("token")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_detection)
        findViewById<NavCommonLayout>(R.id.nav).setCommonNav(ToolbarConfig().apply { title = "活体检测" })
        PermissionRequest(this).run {
            setRationale("活体检测需要使用相机")
            setPermissions(listOf(Manifest.permission.CAMERA))
            setOnGranted { startPreview() }
            setOnDenied { finish() }
            request()
        }
    }

    private fun startPreview() {
        if (Camera.getNumberOfCameras() == 0) {
            ToastUtils.show("没有可用的相机")
            return finish()
        }
        val info = Camera.CameraInfo()
        // The search reuses one info object and stops at the first front camera, so it then holds
        // that camera's data. With none found it holds the last camera's data, which is why camera
        // 0 is read again next.
        val front = (0 until Camera.getNumberOfCameras()).any { Camera.getCameraInfo(it, info); info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT }
        if (!front) Camera.getCameraInfo(0, info)
        // The display rotation constant 0 to 3 becomes 0 to 270 degrees.
        val degrees = windowManager.defaultDisplay.rotation * 90
        // The front case also undoes mirroring: orientation 270 at 90 degrees gives (360 - 0) %
        // 360 = 0; a back camera at 90 with no rotation gives 90.
        CameraHolder.displayOrientation = if (front) {
            (360 - (info.orientation + degrees) % 360) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
        // The camera view appears only after the orientation is stored.
        findViewById<View>(R.id.camera_view).isVisible = true
    }
}
