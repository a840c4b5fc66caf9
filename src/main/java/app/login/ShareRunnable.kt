/*
 * Sends the page's share request to the QQ share helper, or, for any other platform, to WeChat as
 * a web page message. It throws if the page has no pending request. Scene 1 posts to moments and
 * any other value to a chat. The timestamp gives each request a distinct transaction id.
 */
package app.login

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import tech.telbebex.livechat.app.api.WeChat
import tech.telbebex.livechat.app.common.WebViewActivity

/** shares the page's pending request to QQ or WeChat (scene 0 chat, 1 moments) */
class ShareRunnable(private val activity: WebViewActivity) : Runnable {
    override fun run() {
        val request = activity.qtJs!!.shareRequest!!
        if (request.platform == "qq") {
            activity.shareQQ.shareHelper!!.share(activity, request)
            return
        }
        val message = WXMediaMessage(WXWebpageObject(request.url)).apply {
            title = request.title
            description = request.description
        }
        WeChat.api.sendReq(SendMessageToWX.Req().apply {
            transaction = "share${System.currentTimeMillis()}"
            this.message = message
            scene = if (request.scene == 1) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
        })
    }
}
