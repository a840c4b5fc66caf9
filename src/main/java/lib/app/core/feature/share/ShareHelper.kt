/*
 * Shares a web page to QQ through the Tencent SDK.
 */
package lib.app.core.feature.share

import android.app.Activity
import android.os.Bundle
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import tech.telbebex.livechat.app.js.ShareRequest

/** shares a web page to QQ */
class ShareHelper(private val tencent: Tencent, private val listener: IUiListener) {
    fun share(activity: Activity, request: ShareRequest) {
        // The request's description goes in as the summary; the listener gets the outcome.
        tencent.shareToQQ(activity, Bundle().apply {
            putString("title", request.title)
            putString("summary", request.description)
            putString("targetUrl", request.url)
            putString("imageUrl", request.imageUrl)
        }, listener)
    }
}
