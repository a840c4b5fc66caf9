/*
 * A base QQ SDK listener that logs cancels and errors. Subclasses supply onComplete.
 */
package app.login

import timber.log.Timber

import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

abstract class QQUiListener : IUiListener {
    override fun onCancel() {
        Timber.d("取消了QQ操作")
    }

    override fun onError(uiError: UiError?) {
        Timber.e(uiError.toString())
    }
}
