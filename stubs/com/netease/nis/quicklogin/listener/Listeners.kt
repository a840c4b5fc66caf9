// Stand-in for NetEase quick login's listeners (not served).
package com.netease.nis.quicklogin.listener

import android.content.Context
import android.view.View

abstract class QuickLoginPreMobileListener {
    abstract fun onGetMobileNumberSuccess(ydToken: String?, mobileNumber: String?)
    abstract fun onGetMobileNumberError(ydToken: String?, message: String?)
}

abstract class QuickLoginTokenListener {
    abstract fun onGetTokenSuccess(ydToken: String?, authCode: String?)
    abstract fun onGetTokenError(YDToken: String, msg: String)
}

fun interface CustomViewListener { fun onClick(context: Context?, view: View?) }
