// Stand-in for NetEase quick login's page config (not served): only the title and login button text are used.
package com.netease.nis.quicklogin.helper

import android.content.Context
import android.graphics.Typeface
import android.view.View
import com.netease.nis.quicklogin.listener.CustomViewListener

class UnifyUiConfig internal constructor(val navigationTitle: String?, val loginBtnText: String?) {
    class Builder {
        private var title: String? = null
        private var btn: String? = null
        fun setNavigationTitle(v: String?) = apply { title = v }
        fun setLoginBtnText(v: String?) = apply { btn = v }
        fun build(context: Context?) = UnifyUiConfig(title, btn)
        /**
         * This and every setter below return the builder without keeping their value, so custom
         * views, privacy text, logo, colours and offsets never reach the page, unlike NetEase's
         * config builder, which applies them to its login screen.
         */
        fun addCustomView(view: View?, id: String?, type: Int, listener: CustomViewListener?) = this
        fun setMaskNumberTypeface(v: Typeface?) = this; fun setStatusBarDarkColor(v: Boolean) = this
        fun setPrivacyState(v: Boolean) = this; fun setPrivacyTextGravityCenter(v: Boolean) = this
        fun setLogoIconName(v: String?) = this; fun setLoginBtnBackgroundRes(v: String?) = this
        fun setPrivacyTextStart(v: String?) = this; fun setPrivacyTextEnd(v: String?) = this
        fun setProtocolPageNavTitle(v: String?) = this; fun setStatusBarColor(v: Int) = this
        fun setNavigationTitleColor(v: Int) = this; fun setNavigationBackgroundColor(v: Int) = this
        fun setLogoWidth(v: Int) = this; fun setLogoHeight(v: Int) = this; fun setLogoXOffset(v: Int) = this
        fun setLogoTopYOffset(v: Int) = this; fun setMaskNumberColor(v: Int) = this
        fun setMaskNumberSize(v: Int) = this; fun setMaskNumberXOffset(v: Int) = this
        fun setMaskNumberTopYOffset(v: Int) = this; fun setMaskNumberBottomYOffset(v: Int) = this
        fun setSloganSize(v: Int) = this; fun setSloganColor(v: Int) = this; fun setSloganXOffset(v: Int) = this
        fun setSloganTopYOffset(v: Int) = this; fun setSloganBottomYOffset(v: Int) = this
        fun setLoginBtnTextColor(v: Int) = this; fun setLoginBtnWidth(v: Int) = this
        fun setLoginBtnHeight(v: Int) = this; fun setLoginBtnTextSize(v: Int) = this
        fun setLoginBtnXOffset(v: Int) = this; fun setLoginBtnTopYOffset(v: Int) = this
        fun setLoginBtnBottomYOffset(v: Int) = this; fun setPrivacyTextColor(v: Int) = this
        fun setPrivacyProtocolColor(v: Int) = this; fun setPrivacyTextMarginLeft(v: Int) = this
        fun setPrivacyMarginLeft(v: Int) = this; fun setPrivacySize(v: Int) = this
        fun setPrivacyBottomYOffset(v: Int) = this; fun setPrivacyCheckBoxWidth(v: Int) = this
        fun setPrivacyCheckBoxHeight(v: Int) = this; fun setProtocolPageNavColor(v: Int) = this
    }
}
