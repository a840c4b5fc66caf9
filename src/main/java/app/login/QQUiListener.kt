package app.login

import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

/**
 * Subclasses supply onComplete; cancel and error are only logged unless overridden.
 */
abstract class QQUiListener : IUiListener {
    override fun onCancel() {
        s.a.a.d.a("取消了QQ操作")
    }

    override fun onError(uiError: UiError?) {
        s.a.a.d.c(uiError.toString())
    }
}
