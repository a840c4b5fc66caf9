// Stand-in for FaceUnity Nama SDK (not served): renderer handle and the beauty parameters written by the app.
package com.faceunity

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

class FURenderer private constructor(val context: Context, val inputImageOrientation: Int, val inputTextureType: Int) {
    @Volatile var surfaceCreated = false; private set

    /**
     * Only raises a flag in this stub; FaceUnity's renderer loads its effect items at this point.
     */
    fun onSurfaceCreated() { surfaceCreated = true }
    fun onSurfaceDestroyed() { surfaceCreated = false }

    class Builder(private val context: Context) {
        private var orientation = 0
        private var textureType = 0
        fun inputImageOrientation(orientation: Int) = apply { this.orientation = orientation }
        fun inputTextureType(type: Int) = apply { textureType = type }
        fun build() = FURenderer(context, orientation, textureType)
    }

    companion object {
        @JvmField val params: MutableMap<String, Float> = ConcurrentHashMap()
    }
}
