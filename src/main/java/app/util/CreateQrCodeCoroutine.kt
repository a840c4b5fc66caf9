/*
 * Turns the given text into a QR code image of the requested pixel size, saves it as a PNG in the
 * shared Pictures collection and reports the result in a toast. invoke runs draw and then save on
 * the caller's dispatcher and catches any failure. It then moves to the main thread to dismiss the
 * loading dialog ToastUtils holds and show where the image went. On API 29 and up the image goes
 * through MediaStore; below that it is written as a plain file and passed to the media scanner.
 */
package app.util

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.core.context.AppContextProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File
import java.io.OutputStream

class CreateQrCodeCoroutine(
    private val content: String,
    private val width: Int,
    private val height: Int,
    @Suppress("UNUSED_PARAMETER") unused: Any?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = runCatching { save(draw()) }.onFailure { Timber.e(it, "二维码保存失败") }
        withContext(Dispatchers.Main) {
            ToastUtils.hideLoading()
            ToastUtils.show(result.fold({ "二维码已保存: $it" }, { "二维码保存失败" }))
        }
    }

    private fun draw(): Bitmap {
        val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // Pixels are filled row by row: index i maps to x = i % width and y = i / width, so in a
        // 200-wide matrix index 450 is x 50, y 2. Set modules become black.
        val pixels = IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) Color.BLACK else Color.WHITE }
        val bitmap = Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
        // When the matrix size differs from the request, the bitmap is scaled to the exact size
        // with filtering off, so module edges stay hard black and white.
        return if (m.width == width && m.height == height) bitmap else Bitmap.createScaledBitmap(bitmap, width, height, false)
    }

    /** @return where the PNG went: its MediaStore uri on API 29+, else its file path */
    private fun save(bitmap: Bitmap): String {
        val context = AppContextProvider.get()
        val name = "qrcode_${System.currentTimeMillis()}.png"
        // use closes the stream even on error. A null stream throws at !!, and a false result from
        // compress throws through check, so both reach the failure toast.
        val write = { out: OutputStream? -> out!!.use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) } }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            // A failed write deletes the inserted entry before rethrowing, so no empty image is
            // left in the collection.
            runCatching { write(resolver.openOutputStream(uri)) }.onFailure { resolver.delete(uri, null, null); throw it }
            return uri.toString()
        }
        @Suppress("DEPRECATION")
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }, name)
        write(file.outputStream())
        MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf("image/png"), null)
        return file.path
    }
}
