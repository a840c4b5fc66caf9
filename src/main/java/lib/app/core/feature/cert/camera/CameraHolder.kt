/*
 * Camera state shared across screens: the open camera, its facing, preview callback and display
 * orientation.
 */
@file:Suppress("DEPRECATION")

package lib.app.core.feature.cert.camera

import android.hardware.Camera
import kotlin.math.abs

object CameraHolder {
    var camera: Camera? = null
    var cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT
    var previewCallback: Camera.PreviewCallback? = null
    var displayOrientation = 0

    /**
     * Picks the size closest by summed width and height difference. For 1280x720, 1280x960 scores
     * 240 and beats 1920x1080 at 1000. An empty list throws.
     */
    fun findBestSize(sizes: List<Camera.Size>, width: Int, height: Int): Camera.Size =
        sizes.minBy { abs(it.width - width) + abs(it.height - height) }
}
