// Stand-in for Agora framework module (not served): FaceUnity preprocessor and RTC video consumer.
package io.agora.framework

import com.faceunity.FURenderer
import io.agora.rtc.mediaio.IVideoSource

/**
 * This is an empty class here, whereas Agora's consumer pushes captured frames into the RTC
 * engine.
 */
class RtcVideoConsumer : IVideoSource

/**
 * The renderer is only held and is never called.
 */
class PreprocessorFaceUnity(val renderer: FURenderer?, private val callback: Callback) {
    interface Callback {
        fun shotImage(dataBuffer: IntArray, width: Int, height: Int)
    }

    @Volatile var enabled = true; private set
    @Volatile private var needPic = false

    fun enablePreProcess(enabled: Boolean) { this.enabled = enabled }
    fun setNeedPic(need: Boolean) { needPic = need }
    fun needPic() = needPic

    @JvmOverloads
    fun takePicture(data: ByteArray, width: Int, height: Int, nv21: Boolean = false) {
        val cw = (width + 1) / 2
        val ch = (height + 1) / 2
        val ySize = width * height
        if (width <= 0 || height <= 0 || data.size < ySize + 2 * cw * ch) return
        val out = IntArray(ySize)
        for (y in 0 until height) for (x in 0 until width) {
            val c = (y / 2) * cw + x / 2
            val u: Int
            val v: Int
            if (nv21) {
                v = data[ySize + 2 * c].toInt() and 0xFF
                u = data[ySize + 2 * c + 1].toInt() and 0xFF
            } else {
                u = data[ySize + c].toInt() and 0xFF
                v = data[ySize + cw * ch + c].toInt() and 0xFF
            }
            val yy = 298 * ((data[y * width + x].toInt() and 0xFF) - 16)
            val d = u - 128
            val e = v - 128
            val r = ((yy + 409 * e + 128) shr 8).coerceIn(0, 255)
            val g = ((yy - 100 * d - 208 * e + 128) shr 8).coerceIn(0, 255)
            val b = ((yy + 516 * d + 128) shr 8).coerceIn(0, 255)
            out[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        callback.shotImage(out, width, height)
        needPic = false
    }
}
