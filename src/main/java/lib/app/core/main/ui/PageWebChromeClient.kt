/*
 * Opens the album for a page's file input once camera and storage permissions are granted.
 */
package lib.app.core.main.ui

import android.Manifest
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.util.PermissionRequest
import tech.telbebex.livechat.app.common.WebViewActivity

/** the page's file inputs open the album; without the permissions the page gets an empty choice */
class PageWebChromeClient(private val activity: WebViewActivity) : WebChromeClient() {
    override fun onShowFileChooser(webView: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        val type = params.acceptTypes.firstOrNull { it.isNotBlank() } ?: "image/*"
        // Multiple-select inputs allow up to 9 files, others 1.
        val count = if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) 9 else 1
        PermissionRequest(activity).apply {
            setPermissions(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE))
            setOnGranted { WebViewActivity.openFileChooser(activity, callback, count, type) }
            setOnDenied { FileChooserCanceller<Any>(0, callback).accept(null) }
            request()
        }
        // Returning true means the callback must be answered; both the granted and the denied path
        // answer it.
        return true
    }
}
