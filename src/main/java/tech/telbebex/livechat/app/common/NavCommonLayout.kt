package tech.telbebex.livechat.app.common

import android.widget.RelativeLayout
import app.login.ToolbarConfig

class NavCommonLayout protected constructor() : RelativeLayout(null) {

    fun setCommonNav(commonNav: ToolbarConfig) {
        throw NullPointerException()
    }
}
