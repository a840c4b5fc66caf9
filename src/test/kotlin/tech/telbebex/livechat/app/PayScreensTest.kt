/*
 * Tests bridge calls that hand work to other screens or apps: dispatching pay orders by payType
 * and channelType, saving a QR code image, launching live detection with a camera preview, keeping
 * beauty settings and answering the page's file chooser. order builds the server reply the pay
 * bridge takes. Started activities are read from the application shadow, and each
 * nextStartedActivity consumes one intent.
 */
package tech.telbebex.livechat.app

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.SeekBar
import android.widget.TextView
import app.util.JsonUtils
import com.faceunity.FURenderer
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.app.album.AlbumActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.cert.LiveDetectionActivity
import tech.telbebex.livechat.app.cert.camera.CameraSurfaceView
import tech.telbebex.livechat.app.common.WebViewActivity
import tech.telbebex.livechat.app.other.FUBeautyActivity

class PayScreensTest : AppTest() {
    /**
     * The application shadow, not the application itself.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * A non-zero code marks an error reply carrying its message; the inner data is the payload the
     * handler for payType reads.
     */
    private fun order(payType: Int, data: Any, code: Int = 0, channelType: Int = 1) =
        JsonUtils.toJson(mapOf("code" to code, "message" to "订单已关闭", "data" to mapOf("tradeNo" to "t1", "payType" to payType, "channelType" to channelType, "data" to data)))

    @Test
    fun payHandsEachOrderToItsHandler() {
        val bridge = web().qtJs!!
        // An error code only toasts the reply message and starts no handler.
        bridge.pay(order(1, "", code = 500))
        assertEquals("订单已关闭", ShadowToast.getTextOfLatestToast())
        // payType 13 with a string in place of the payment map fails with a toast.
        bridge.pay(order(13, "not a wx order"))
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        // Cleared so that the count below sees only the next two requests.
        ShadowLog.clear()
        bridge.pay(order(14, mapOf("userName" to "gh_1", "path" to "pages/pay")))
        bridge.pay(order(13, mapOf("appId" to "wx1", "partnerId" to "p", "prepayId" to "pp", "packageValue" to "Sign=WXPay", "nonceStr" to "n", "timestamp" to "1", "sign" to "s")))
        // payType 14 and a complete payType 13 map each send one request through the WeChat SDK,
        // counted from its log tag.
        assertEquals(2, ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").count { it.msg.startsWith("sendReq") })
        // payType 1 with channelType 1 opens the URL in an in-app WebViewActivity.
        bridge.pay(order(1, mapOf("url" to "http://pay.example/o/1")))
        val inApp = app.nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, inApp.component!!.className)
        assertEquals("http://pay.example/o/1", inApp.getStringExtra("url"))
        // channelType 2 hands the URL to an outside intent as its data.
        bridge.pay(order(1, mapOf("url" to "weixin://wxpay/x"), channelType = 2))
        assertEquals(Uri.parse("weixin://wxpay/x"), app.nextStartedActivity.data)
        // From here, startActivity throws when nothing resolves, so the alipays URL ends in the
        // install toast.
        app.checkActivities(true)
        bridge.pay(order(1, mapOf("url" to "alipays://x")))
        assertEquals("请先安装支付宝", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun createQrCodeSavesAnImageThatDecodesToTheContent() {
        web().qtJs!!.createQrCode("""{"content":"https://invite.example/42","width":300,"height":300}""")
        // Saving finishes after the bridge returns; the toast text carries the saved content URI
        // after ": ".
        await { ShadowToast.getTextOfLatestToast()?.startsWith("二维码") == true }
        val uri = Uri.parse(ShadowToast.getTextOfLatestToast().substringAfter(": "))
        val bitmap = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri))
        assertEquals(300, bitmap.width)
        // Reads the pixels row by row with stride 300 and decodes them back with the ZXing QR
        // reader.
        val pixels = IntArray(300 * 300).also { bitmap.getPixels(it, 0, 300, 0, 0, 300, 300) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(300, 300, pixels)))).text
        assertEquals("https://invite.example/42", text)
    }

    @Test
    fun liveDetectionPreviewsTheFrontCameraUnderTheNavBar() {
        val bridge = web().qtJs!!
        // A blank token starts nothing.
        bridge.liveDetection(" ")
        assertNull(app.nextStartedActivity)
        bridge.liveDetection("tk1")
        val intent = app.nextStartedActivity
        assertEquals("tk1", intent.getStringExtra("token"))
        // Registers a front camera mounted at 270 degrees; the assertion at 274 expects display
        // orientation 90 from this setup.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        app.grantPermissions(Manifest.permission.CAMERA)
        val screen = Robolectric.buildActivity(LiveDetectionActivity::class.java, intent).setup().get()
        val preview = screen.findViewById<CameraSurfaceView>(R.id.camera_view)
        // Robolectric creates no real surface, so the holder callbacks are invoked by hand;
        // surfaceChanged at 640×480 starts the preview on the camera held in CameraHolder.
        preview.surfaceCreated(preview.holder)
        preview.surfaceChanged(preview.holder, 0, 640, 480)
        val camera = lib.app.core.feature.cert.camera.CameraHolder.camera!!
        assertTrue(shadowOf(camera).isPreviewing)
        assertEquals(90, shadowOf(camera).displayOrientation)
        preview.surfaceDestroyed(preview.holder)
        assertEquals("活体检测", screen.findViewById<TextView>(R.id.nav_title).text)
        screen.findViewById<android.view.View>(R.id.nav_left).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun beautySettingsAreKeptAndApplied() {
        val bridge = web().qtJs!!
        bridge.navTo("beauty/setting")
        bridge.navTo("qutao://")
        assertNull(app.nextStartedActivity)
        bridge.navTo("qutao://beauty/setting")
        val intent = app.nextStartedActivity
        val first = Robolectric.buildActivity(FUBeautyActivity::class.java, intent).setup()
        // A quarter of the slider's max maps to blur level 0.25 in the renderer params.
        first.get().findViewById<SeekBar>(R.id.sb_blur).progress = first.get().findViewById<SeekBar>(R.id.sb_blur).max / 4
        assertEquals(0.25f, FURenderer.params["blur_level"]!!, 0.01f)
        first.destroy()
        // A fresh screen restores the slider from AppData.beautySetting, so the value survives the
        // first screen's destroy.
        val again = Robolectric.buildActivity(FUBeautyActivity::class.java, intent).setup().get()
        assertEquals(0.25f, AppData.beautySetting!!.blur, 0.01f)
        assertEquals(again.findViewById<SeekBar>(R.id.sb_blur).max / 4, again.findViewById<SeekBar>(R.id.sb_blur).progress)
    }

    @Test
    fun fileChooserAnswersThePageWithThePickedFilesOrNothing() {
        val web = web()
        // The chrome client the activity installed on its WebView.
        val chrome = shadowOf(web.binding.webview).webChromeClient!!
        var answer: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { answer = it }
        // Minimal params: multiple selection of images, without capture.
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        chrome.onShowFileChooser(web.binding.webview, callback, params)
        val asked = shadowOf(web).lastRequestedPermission
        // With both permissions denied, the page receives an empty array rather than null.
        web.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { -1 })
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, answer!!.size)
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        // With both permissions held, the chooser opens the album screen directly.
        chrome.onShowFileChooser(web.binding.webview, callback, params)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(AlbumActivity::class.java.name, shadowOf(web).nextStartedActivity.component!!.className)
        AlbumActivity.sResult.onAction(arrayListOf(AlbumFile().apply { path = "/sdcard/DCIM/a.jpg" }))
        assertArrayEquals(arrayOf(Uri.parse("file:///sdcard/DCIM/a.jpg")), answer)
        // Cancelling in the album answers the same callback with null.
        AlbumActivity.sCancel.onAction("")
        assertNull(answer)
    }
}
