/*
 * Reports a QQ share outcome through the ShareQQ's JS bridge, but only while a shareRequest is
 * pending. A cancel is sent as notifyShareResult(true) and a completion as false. An error only
 * shows a toast.
 */
package app.login

import timber.log.Timber

import app.util.ToastUtils
import com.tencent.tauth.UiError
import tech.telbebex.livechat.app.common.ShareQQ

class ShareQQListener(private val shareQQ: ShareQQ) : QQUiListener() {
    override fun onCancel() {
        Timber.d("取消了分享")
        if (shareQQ.jsBridge.shareRequest == null) {
            return
        }
        shareQQ.jsBridge.notifyShareResult(true)
    }

    override fun onComplete(o: Any?) {
        Timber.d("QQ空间分享回调 $o")
        if (shareQQ.jsBridge.shareRequest == null) {
            return
        }
        shareQQ.jsBridge.notifyShareResult(false)
    }

    override fun onError(uiError: UiError?) {
        ToastUtils.showToast("QQ分享失败")
    }
}
