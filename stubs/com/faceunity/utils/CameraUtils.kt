// Stand-in for FaceUnity helper utils (not served): camera sensor orientation lookup.
@file:Suppress("DEPRECATION")
package com.faceunity.utils

import android.hardware.Camera

object CameraUtils {
    @JvmStatic
    fun getCameraOrientation(facing: Int): Int {
        val info = Camera.CameraInfo()
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, info)
            if (info.facing == facing) return info.orientation
        }
        return 0
    }
}
