/*
 * Builds the UnifyUiConfig for the NetEase one-tap login screen. It sets white status and
 * navigation bars, a 70x70 logo, the masked phone number, the slogan and the login button. It also
 * sets a privacy line that starts checked and adds a custom image view.
 */
package tech.telbebex.livechat.app.common

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.widget.ImageView
import android.widget.RelativeLayout
import com.netease.nis.quicklogin.helper.UnifyUiConfig

object QuickLoginUiConfig
{
    // Builds a new UI config on each call.
    fun getUiConfig(context: Context?): UnifyUiConfig {
        // This ImageView is added through addCustomView under the name close_btn, and its click
        // callback ignores both arguments and does nothing.
        val uiCustomView = ImageView(context)
        val lp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        // Resource names such as logo and btn_shape_login_onepass are passed as strings, so
        // renaming those drawables is not caught at compile time.
        val unifyUiConfig = UnifyUiConfig.Builder()
            .setStatusBarColor(Color.WHITE) // 状态栏背景色
            .setStatusBarDarkColor(true) // 设置状态栏颜色是否为暗色
            .setNavigationTitle("一键登录") // 设置导航栏标题
            .setNavigationTitleColor(Color.BLACK) // 设置标题栏字体颜色
            .setNavigationBackgroundColor(Color.WHITE) // 设置导航栏背景色
            .setLogoIconName("logo") // 设置应用图标
            .setLogoWidth(70) // 设置应用图片宽度
            .setLogoHeight(70) // 设置应用图片高度
            .setLogoXOffset(0) // 设置图片左右偏移量
            .setLogoTopYOffset(50) // 设置距离状态栏y轴偏移量
            .setMaskNumberColor(Color.BLACK) // 设置手机号字体颜色
            .setMaskNumberSize(15) // 设置手机号字体大小
            .setMaskNumberTypeface(Typeface.SERIF) // 设置字体加粗与正常
            .setMaskNumberXOffset(0) // 设置距离中心点x的偏移量
            .setMaskNumberTopYOffset(20) // 设置距离 Logo Y轴偏移量
            .setMaskNumberBottomYOffset(0) // 设置距离底部 Y轴偏移量
            .setSloganSize(13) // 设置slogan字体大小
            .setSloganColor(Color.GRAY) // 设置slogan字体颜色
            .setSloganXOffset(0) // 设置slogan左右偏移量
            .setSloganTopYOffset(200) // 设置距离上一个控件偏移量
            .setSloganBottomYOffset(0) // 设置距离底部偏移量
            .setLoginBtnText("一键登录") // 设置登录按钮文字
            .setLoginBtnTextColor(Color.BLACK) // 设置登录按钮文字颜色
            .setLoginBtnBackgroundRes("btn_shape_login_onepass") // 设置登录按钮背景
            .setLoginBtnWidth(200) // 设置登录按钮宽
            .setLoginBtnHeight(45) // 设置登录按钮高
            .setLoginBtnTextSize(15) // 设置登录按钮字体大小
            .setLoginBtnXOffset(0) // 设置登录按钮左右偏移量
            .setLoginBtnTopYOffset(250) // 设置距离上一个控件偏移量
            .setLoginBtnBottomYOffset(0) // 设置距离底部偏移量
            .setPrivacyTextStart("同意") // 设置隐私条款文字
            .setPrivacyTextEnd("且授权易盾使用本机号码") // 设置隐私条款文字
            .setPrivacyTextColor(Color.GRAY) // 设置隐私条款文字颜色
            .setPrivacyProtocolColor(Color.BLACK) // 设置隐私条款文字协议颜色
            .setPrivacyTextMarginLeft(2) // 设置隐私条款文字距离CheckBox的偏移量
            .setPrivacyMarginLeft(0) // 设置隐私条款距离左边的偏移量
            .setPrivacyState(true) // 设置隐私条款默认勾选状态
            .setPrivacySize(10) // 设置隐私条款文字大小
            .setPrivacyBottomYOffset(20) // 设置隐私条款距离底部偏移
            .setPrivacyTextGravityCenter(true) // 设置隐私条款文字是否相对CheckBox居中
            .setPrivacyCheckBoxWidth(15) // 设置隐私条款复选框大小
            .setPrivacyCheckBoxHeight(15) // 设置隐私条款复选框大小
            .setProtocolPageNavTitle("易盾一键登录服务条款") // 设置服务条款页面标题
            .setProtocolPageNavColor(Color.WHITE) // 设置服务条款页面导航栏颜色
            .addCustomView(
                uiCustomView, "close_btn",
                1, { _, _ -> }
            ) // 添加自定义控件
            .build(context)
        return unifyUiConfig
    }
}
