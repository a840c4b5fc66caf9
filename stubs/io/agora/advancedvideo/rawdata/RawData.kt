// Stand-in for Agora advanced-video raw-data module (not served): captured-frame observer plumbing.
package io.agora.advancedvideo.rawdata

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

interface MediaDataVideoObserver {
    fun onCaptureVideoFrame(data: ByteArray, frameIndex: Int, width: Int, height: Int, size: Int, yStride: Int, uStride: Int, vStride: Int, rotation: Int, renderTimeMs: Long)
    fun onPreEncodeVideoFrame(data: ByteArray, format: Int, width: Int, height: Int, size: Int, yStride: Int, uStride: Int, vStride: Int, rotation: Int, renderTimeMs: Long)
    fun onRenderVideoFrame(uid: Int, data: ByteArray, format: Int, width: Int, height: Int, size: Int, yStride: Int, uStride: Int, vStride: Int, rotation: Int, renderTimeMs: Long)
}

class MediaDataObserverPlugin private constructor() {
    private val observers = CopyOnWriteArrayList<MediaDataVideoObserver>()
    private var frameIndex = 0
    val byteBufferCapture: ByteBuffer = ByteBuffer.allocateDirect(1920 * 1080 * 3 / 2)

    fun addVideoObserver(observer: MediaDataVideoObserver) { observers.addIfAbsent(observer) }
    fun removeVideoObserver(observer: MediaDataVideoObserver) { observers.remove(observer) }
    fun removeAllBuffer() { synchronized(byteBufferCapture) { byteBufferCapture.clear() } }

    fun onCaptureVideoFrame(data: ByteArray, width: Int, height: Int, rotation: Int, renderTimeMs: Long) {
        val cs = (width + 1) / 2
        val size = width * height + 2 * cs * ((height + 1) / 2)
        synchronized(byteBufferCapture) {
            byteBufferCapture.clear()
            if (data.size <= byteBufferCapture.capacity()) byteBufferCapture.put(data).flip()
        }
        val index = frameIndex++
        for (o in observers) o.onCaptureVideoFrame(data, index, width, height, size, width, cs, cs, rotation, renderTimeMs)
    }

    companion object {
        private val plugin by lazy { MediaDataObserverPlugin() }
        @JvmStatic fun the() = plugin
    }
}

object MediaPreProcessing {
    var callback: MediaDataObserverPlugin? = null; private set
    var captureBuffer: ByteBuffer? = null; private set

    /**
     * These setters only store their arguments here, whereas in Agora's raw-data module they are
     * native calls that hook the engine's frame pipeline.
     */
    @JvmStatic fun setCallback(callback: MediaDataObserverPlugin?) { this.callback = callback }
    @JvmStatic fun setVideoCaptureByteBuffer(buffer: ByteBuffer) { captureBuffer = buffer }
    @JvmStatic fun releasePoint() { callback = null; captureBuffer = null }
}
