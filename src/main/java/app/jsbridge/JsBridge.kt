/*
 * Exposes native features to the page in a WebViewActivity's WebView. Methods marked
 * @JavascriptInterface are called from page scripts, and results go back through evaluateJs, which
 * is given the name of a JS function and a string or JSON argument. Several flows are split in
 * two. A JS call stores its callback name or request (QQ, WeChat, Mob verification, share,
 * location) in a field and starts an SDK or system screen. A later Kotlin call, such as
 * notifyQqSignInSucceed or handleMobResult, reads that field to answer, so a second request before
 * the first completes replaces the stored callback. Other calls read or change shared state in
 * AppData, ApkInfoHolder, ApiProvider and preferences, or launch activities from the tracked
 * current activity, falling back to the application context.
 */
package app.jsbridge

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.google.gson.reflect.TypeToken
import com.mob.secverify.SecVerify
import com.netease.nis.quicklogin.QuickLogin
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import app.login.CookieSyncCallback
import app.login.EmptyAction
import app.login.LocationStarter
import app.login.MobVerifyInitializer
import app.login.PreMobileNumberCallback
import app.login.ShareRunnable
import app.login.SignInQQListener
import app.login.StatusBarRunnable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.HttpUrl.Companion.toHttpUrl

import java.math.BigDecimal
import java.net.URLDecoder
import java.util.Date
import java.util.Locale

import kotlin.coroutines.EmptyCoroutineContext

import timber.log.Timber

import app.ApkInfoHolder
import app.core.context.AppContextProvider
import app.dialog.AlertDialogBuilder
import app.message.MessageBus
import app.util.ActivityTracker
import app.util.CreateQrCodeCoroutine
import app.util.DebugTools
import app.util.DeviceInfoUtil
import app.util.JsonUtils
import app.util.PermissionRequest
import app.util.PhoneCallCoroutine
import app.util.ToastUtils
import lib.app.core.main.util.SchemeLauncher

import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.QQUser
import tech.telbebex.livechat.app.api.WeChat
import tech.telbebex.livechat.app.api.chat.InMessage
import tech.telbebex.livechat.app.api.money.DepositOrder
import tech.telbebex.livechat.app.api.money.DepositUrl
import tech.telbebex.livechat.app.api.money.DepositWXResp
import tech.telbebex.livechat.app.api.money.DepositWxMiniProgram
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.api.wechat.UserInfo
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import tech.telbebex.livechat.app.cert.LiveDetectionActivity
import tech.telbebex.livechat.app.common.QuickLoginUiConfig
import tech.telbebex.livechat.app.common.WebViewActivity
import tech.telbebex.livechat.app.js.CreateQrCodeRequest
import tech.telbebex.livechat.app.js.MobRequest
import tech.telbebex.livechat.app.js.MobResult
import tech.telbebex.livechat.app.js.ShareRequest
import tech.telbebex.livechat.app.other.FUBeautyActivity

/**
 * WebView 的 JS 接口
 */
class JsBridge(val activity: WebViewActivity, val webView: WebView) {
    /**
     * Name of the JS function that receives the location result. It is public and set by
     * startLocation, so any later reader gets the latest value.
     */
    var locationCallback = ""
    /**
     * Callback names for QQ and WeChat sign-in. Each is set when its sign-in starts and read by
     * notifyQqSignInSucceed or notifyWxSignInSucceed. Both are empty until the first sign-in call.
     */
    private var qqCallback = ""
    private var wxCallback = ""
    /**
     * Last parsed share request. notifyShareResult dereferences it with !!, so share must have run
     * before a result is reported.
     */
    var shareRequest: ShareRequest? = null
    /**
     * Kept between mobVerify and handleMobResult so the result reaches the page's onComplete,
     * onCancel or onFailure names.
     */
    private var mobRequest: MobRequest? = null
    /**
     * Created for each WeChat payment from the app id in the order data.
     */
    private var wxApi: IWXAPI? = null

    /** 执行js */
    fun evaluateJs(function: String, arg: String? = "", cb: (() -> Unit)? = null) {
        // Bridge methods are called off the UI thread, but the WebView must be used from its UI
        // thread. Posting the runnable to the WebView queues the evaluation there. The argument
        // defaults to an empty string.
        webView.post(EvalRunnable(this, function, arg, null))
    }

    /**
     * Variant that passes several arguments as an array to the same runnable.
     */
    fun evaluateJs(function: String, args: Array<*>) {
        webView.post(EvalRunnable(this, function, args, null))
    }

    /** alert */
    @JavascriptInterface
    fun alert(message: String) {
        // Shows the page's message in a native dialog titled "JS调用", with one button whose handler
        // does nothing.
        AlertDialogBuilder(activity).apply {
            setTitle("JS调用")
            setMessage(message)
            setPositiveButton(onClick = EmptyCallback)
            show()
        }
    }

    /** js初始化完成 */
    @JavascriptInterface
    fun onReady() {
    }

    /** 清理缓存 */
    @JavascriptInterface
    fun clearCache(callback: String) {
        // Deletes the internal and external cache directories, then reports the new size through
        // the same callback, so the page sees the size after clearing.
        activity.run {
            FileUtils.delete(cacheDir)
            FileUtils.delete(externalCacheDir)
            ToastUtils.show("缓存清理完成")
        }
        getCacheSize(callback)
    }

    /** 置应用已安装*/
    @JavascriptInterface
    fun clearInstallInfo() {
        // Marks the app as installed in preferences and blanks the held install info, so later
        // getAppInfo results no longer carry it.
        MyApp.prefs().edit().putBoolean("INSTALLED", true).apply()
        Timber.d("apkInfo: ${ApkInfoHolder.apkInfo} 已使用")
        ApkInfoHolder.apkInfo?.installInfo = ""
    }

    /** 关闭当前页面 */
    @JavascriptInterface
    fun close() {
        activity.finish()
    }

    /** 创建二维码 */
    @JavascriptInterface
    fun createQrCode(json: String) {
        // Reads the content and pixel size from JSON. A loading toast is shown first. Generation
        // then runs on the IO dispatcher inside the activity's lifecycle scope, so it is cancelled
        // together with the activity.
        val request = JsonUtils.fromJson(json, CreateQrCodeRequest::class.java)
        val content = request.content
        val width = request.width
        val height = request.height

        activity.run {
            ToastUtils.showLoading(this, "二维码生成中")
            CoroutineScope(lifecycleScope.coroutineContext + Dispatchers.IO)
                .launch(block = CreateQrCodeCoroutine(content, width, height, null))
        }
    }

    /** 更新用户信息 */
    fun pushCurrentUser(user: User) {
        // Pushes the user as JSON to the page's web.setCurrentUser. Unlike the
        // @JavascriptInterface methods, this one is called from Kotlin.
        Timber.d("web.setCurrentUser, buyCoin:%d", user.buyCoin)
        evaluateJs("web.setCurrentUser", JsonUtils.toJson(user))
    }

    /** 获取 APP 信息 */
    @JavascriptInterface
    fun getAppInfo(callback: String) {
        // Requires a tracked current activity; the !! throws if there is none.
        evaluateJs(callback, JsonUtils.toJson(ApkInfoHolder.load(ActivityTracker.currentActivity!!)))
    }

    /** 获取缓存大小 */
    @JavascriptInterface
    fun getCacheSize(callback: String) {
        activity.run {
            // Sums both cache directories and picks the largest unit whose value is at least 1,
            // rounding to two places half-up. For 500 bytes KB is 0.49, so the result is "500
            // Byte". For 1536 bytes KB is 1.5 and MB is below 1, giving "1.50KB". For 3,145,728
            // bytes the result is "3.00MB".
            var size = 0L
            size += FileUtils.size(cacheDir) // 内部缓存文件
            size += FileUtils.size(externalCacheDir) // 外部缓存文件
            val KB = size / 1024.0
            val result = if (KB < 1) {
                String.format(Locale.CHINA, "%d Byte", size)
            } else {
                val MB = KB / 1024.0
                if (MB < 1) {
                    val bf = BigDecimal(KB).setScale(2, BigDecimal.ROUND_HALF_UP)
                    "${bf.toPlainString()}KB"
                } else {
                    val GB = MB / 1024.0
                    if (GB < 1) {
                        val bf = BigDecimal(MB).setScale(2, BigDecimal.ROUND_HALF_UP)
                        "${bf.toPlainString()}MB"
                    } else {
                        val TB = GB / 1024.0
                        if (TB < 1) {
                            val bf = BigDecimal(GB).setScale(2, BigDecimal.ROUND_HALF_UP)
                            "${bf.toPlainString()}GB"
                        } else {
                            val bf = BigDecimal(TB).setScale(2, BigDecimal.ROUND_HALF_UP)
                            "${bf.toPlainString()}TB"
                        }
                    }
                }
            }
            evaluateJs(callback, result)
        }
    }

    /** 复制内容到剪切板 */
    @JavascriptInterface
    fun setClip(content: String) {
        // Stores the text as a plain-text clip labelled "text".
        val cm = AppContextProvider.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("text", content))
    }

    /** 获取剪切板内容 */
    @JavascriptInterface
    fun getClip(callback: String) {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // Answers with an empty string when there is no clip or it holds no items, so the callback
        // is still called.
        if (cm.primaryClip == null || cm.primaryClip!!.itemCount <= 0) {
            Timber.d("剪切板没有内容")
            evaluateJs(callback, "")
            return
        }

        val item = cm.primaryClip!!.getItemAt(0)
        // coerceToText turns non-text items, such as a URI, into text. A blank result is also
        // reported as empty.
        val text = item.coerceToText(activity).toString()

        if (text.isBlank()) {
            Timber.d("剪切板没有内容")
            evaluateJs(callback, "")
            return
        }

        evaluateJs(callback, text)
    }

    /** 获取当前用户信息 */
    @JavascriptInterface
    fun getCurrentUser(callback: String) {
        // Serialises AppData.currentUser as it stands, including when no user is set.
        evaluateJs(callback, JsonUtils.toJson(AppData.currentUser))
    }

    /** 获取设备信息 */
    @JavascriptInterface
    fun getDeviceInfo(callback: String) {
        evaluateJs(callback, JsonUtils.toJson(DeviceInfoUtil.getInfo(ActivityTracker.currentActivity!!)))
    }

    /** 获取状态栏高度 */
    @JavascriptInterface
    fun getStatusBarHeight(callback: String) {
        val pxValue = ToastUtils.getStatusBarHeightPx(activity.resources)
        // Converts pixels to dp and rounds to the nearest value by adding 0.5 before truncating.
        // For example, 72 px at density 3.0 gives 24.0, which is sent as "24".
        val dpValue = pxValue / ToastUtils.resources().displayMetrics.density
        evaluateJs(callback, (dpValue + 0.5f).toInt().toString())
    }

    /** 获取版本 */
    @JavascriptInterface
    fun getVersion(callback: String) {
        activity.run {
            // The versionName of this package, sent unchanged.
            val version = packageManager.getPackageInfo(packageName, 0).versionName
            evaluateJs(callback, version)
        }
    }

    /** 活体检测 */
    @JavascriptInterface
    fun liveDetection(token: String) {
        // A blank token starts nothing, and the page gets no reply.
        if (token.isBlank()) {
            return
        }
        val bundle = Bundle().apply {
            putString("token", token)
        }
        // Falls back to the application context when no activity is tracked. Starting an activity
        // from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which is added only in that
        // case.
        val context = ActivityTracker.currentActivity ?: AppContextProvider.get()
        if (ActivityTracker.currentActivity == null) {
            Timber.w("当前没有activity, %s", LiveDetectionActivity::class.java.simpleName)
        }
        val intent = Intent().apply {
            setClass(context, LiveDetectionActivity::class.java)
            putExtras(bundle)
            if (ActivityTracker.currentActivity == null) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        context.startActivity(intent)
        Timber.d("start activity: %s", LiveDetectionActivity::class.java.simpleName)
    }

    /** 拉起Mob手机号验证 */
    @JavascriptInterface
    fun mobVerify(json: String) {
        val request = JsonUtils.fromJson(json, MobRequest::class.java)
        // Saved before any SDK starts, so handleMobResult can find the page's callbacks when the
        // result arrives.
        mobRequest = request

        // 优先使用秒验 再使用易盾
        when {
            // Mob verification is tried when enabled, otherwise quick login when enabled. With
            // neither enabled, nothing starts and the page gets no answer.
            AppData.appConfig?.mobConfig?.enable == true -> {
                activity.mobVerify.run {
                    SecVerify.setUseCache(false)
                    SecVerify.preVerify(MobVerifyInitializer(this))
                }
            }
            AppData.appConfig?.quickLogin?.enable == true -> {
                activity.quickLogin.run {
                    // Creates a QuickLogin instance with the configured business id on every call,
                    // applies the UI config, then prefetches the number. The callback receives
                    // this helper object.
                    quickLogin = QuickLogin.getInstance(activity, AppData.appConfig!!.quickLogin?.businessId)
                    quickLogin.setUnifyUiConfig(QuickLoginUiConfig.getUiConfig(activity))
                    quickLogin.prefetchMobileNumber(PreMobileNumberCallback(this))
                }
            }
        }
    }

    /**
     * 导航跳转
     * @param page 目的页名, qutao:// 开头
     */
    @JavascriptInterface
    fun navTo(page: String) {
        var name = ""
        var params = HashMap<String, String>()
        // 解析目的页名, 解析参数
        if (page.isNotBlank() && page.indexOf("qutao://") != -1) {
            val index = page.indexOf("?")
            // 跳过 qutao:// 前缀
            name = if (index == -1) page.substring(8) else page.substring(8, index)
            if (index != -1 && index != page.length) {
                val query = page.substring(index + 1)
                if (!query.isBlank()) {
                    val list = query.split("&")
                    if (list.isNotEmpty()) {
                        params = HashMap()
                        list.forEach {
                            val pair = it.split("=")
                            // Pairs that do not split into exactly two parts, such as "flag" or
                            // "a=b=c", are dropped. A repeated key keeps its last value.
                            if (pair.size == 2) {
                                val key = URLDecoder.decode(pair[0], Charsets.UTF_8.name())
                                val value = URLDecoder.decode(pair[1], Charsets.UTF_8.name())
                                params[key] = value
                            }
                        }
                    }
                }
            }
        }
        // Pages without the prefix, or with an empty name, are logged and ignored.
        if (name.isBlank()) {
            Timber.d("无效 page:%s", page)
            return
        }

        // 跳转页面
        when (name) {
            "beauty/setting" -> {
                // Same launch pattern as liveDetection: the current activity, or else the
                // application context with NEW_TASK.
                val context = ActivityTracker.currentActivity ?: AppContextProvider.get()
                if (ActivityTracker.currentActivity == null) {
                    Timber.w("当前没有activity, %s", FUBeautyActivity::class.java.simpleName)
                }
                val intent = Intent().apply {
                    setClass(context, FUBeautyActivity::class.java)
                    if (ActivityTracker.currentActivity == null) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
                context.startActivity(intent)
                Timber.d("start activity: %s", FUBeautyActivity::class.java.simpleName)
            }
            "call" -> {
                // Both callType and userId must be present and callType must be numeric, or !! and
                // toInt throw. The call coroutine runs on IO, bound to the current activity's
                // lifecycle when there is one and to no lifecycle otherwise.
                val callTypeStr = params["callType"]!!
                val callType = callTypeStr.toInt()
                val userId = params["userId"]!!
                Timber.d("拨打电话 %s", userId)
                val context =
                    if (ActivityTracker.currentActivity != null)
                        (ActivityTracker.currentActivity as LifecycleOwner).lifecycleScope.coroutineContext
                    else EmptyCoroutineContext
                CoroutineScope(context + Dispatchers.IO).launch(block = PhoneCallCoroutine(userId, callType, null))
            }
        }
    }

    /** 收到 websocket 消息 */
    @JavascriptInterface
    fun onMessage(message: String) {
        Timber.d("收到消息: $message")
        // Any failure while parsing or dispatching is caught and logged, so a bad message does not
        // throw out of the bridge call.
        try {
            val inMessage = JsonUtils.fromJson(message, InMessage::class.java)
            MessageBus.dispatch(inMessage)
        } catch (t: Throwable) {
            Timber.d("收到无效 websocket 消息, text:$message")
        }
    }

    /** 打开App系统设置 */
    @JavascriptInterface
    fun openSettings() {
        Timber.d("打开设置")
        // Opens this app's details page in system settings, with NEW_TASK set on the intent.
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivity(intent)
    }

    /** 支付 */
    @JavascriptInterface
    fun pay(json: String) {
        // Parses the Response wrapper with a TypeToken so the generic DepositOrder type is kept. A
        // failed response only shows its message.
        val response = JsonUtils.fromJson<Response<DepositOrder>>(
            json, object :
                TypeToken<Response<DepositOrder>?>() {}.type
        )
        if (!response.isSuccess) {
            ToastUtils.show(response.message)
        } else {
            val depositOrder = response.data!!
            // The order's data is converted to a type chosen by payType: 14 to mini-program data,
            // 13 to WeChat pay parameters, and anything else to a URL.
            if (depositOrder.payType == 14) {
                // 微信小程序支付
                val miniProgram = JsonUtils.convert(depositOrder.data, DepositWxMiniProgram::class.java)
                WeChat.launchMiniProgram(miniProgram.userName, miniProgram.path)
            } else if (depositOrder.payType == 13) {
                // 微信支付
                try {
                    val resp = JsonUtils.convert(depositOrder.data, DepositWXResp::class.java)
                    // Builds a fresh API for the order's app id and copies each signed field into
                    // the PayReq. Any conversion or send error is logged with the trade number and
                    // shown as a toast.
                    wxApi = WXAPIFactory.createWXAPI(activity, resp.appId)
                    wxApi!!.sendReq(PayReq().apply {
                        appId = resp.appId
                        nonceStr = resp.nonceStr
                        sign = resp.sign
                        packageValue = resp.packageValue
                        prepayId = resp.prepayId
                        partnerId = resp.partnerId
                        timeStamp = resp.timestamp
                    })
                } catch (e: Exception) {
                    Timber.e("支付失败, 订单ID: %s 错误 %s", depositOrder.tradeNo, e.stackTrace)
                    ToastUtils.show("支付失败")
                }
            } else {
                val url = JsonUtils.convert(depositOrder.data, DepositUrl::class.java)
                if (url.browser || url.url.startsWith("alipays://") || url.url.startsWith("weixin://")) {
                    // 渠道类型 2 为微信
                    val appName =
                        if (depositOrder.channelType == 2) "请先安装微信" else "请先安装支付宝"
                    SchemeLauncher.open(activity, url.url, appName)
                } else {
                    DebugTools.openUrl(url.url, "充值", true)
                }
            }
        }
    }

    /** 请求关闭电池优化 */
    @JavascriptInterface
    @SuppressLint("BatteryLife")
    fun requestBatteryWhiteList() {
        Timber.d("电池优化")
        activity.run {
            // 判断是否已经加入电池优化的白名单
            val ignoring = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                true
            } else {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                pm.isIgnoringBatteryOptimizations(packageName)
            }
            if (ignoring) {
                Timber.d("已加入电池白名单")
                AlertDialogBuilder(this).apply {
                    setTitle("系统提示")
                    setMessage("已加入电池白名单")
                    setPositiveButton(onClick = EmptyAction)
                    show()
                }
            } else {
                // The launch is wrapped because the request screen can fail to start; failures are
                // only logged.
                try {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    intent.data = Uri.parse("package:${ToastUtils.packageName}")
                    startActivity(intent)
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }

    /** 修改状态栏 */
    @JavascriptInterface
    fun setStatusBar(mode: String) {
        activity.run {
            // Any mode other than "dark" counts as light. The change runs on the UI thread.
            val isDarkMode = mode == "dark"
            runOnUiThread(StatusBarRunnable(this, isDarkMode))
        }
    }

    /** 设置当前用户 */
    @JavascriptInterface
    fun setCurrentUser(currentUserJson: String) {
        Timber.d("JS 更新用户: %s", currentUserJson)
        // An empty string signs out by clearing the user and the API cookies. Any other value is
        // parsed as a User.
        if (currentUserJson.isEmpty()) {
            AppData.currentUser = null
            ApiProvider.clearCookies()
        } else {
            val oldUser = AppData.currentUser
            // 更新用户
            AppData.currentUser = JsonUtils.fromJson(currentUserJson, User::class.java)

            // 用户变更
            if (oldUser?.id != AppData.currentUser?.id) {
                activity.getViewModel().update(false, CookieSyncCallback(null))
            }

            // 读取首页域名下的cookie
            val cookieManager = CookieManager.getInstance()
            var link = AppData.appConfig!!.homeUrl
            var indexOfSecond = link.indexOf("://")
            if (indexOfSecond != -1) {
                indexOfSecond += 3 // 跳过 ://
                indexOfSecond = link.indexOf("/", indexOfSecond)
                if (indexOfSecond != -1) {
                    link = link.substring(0, indexOfSecond)
                }
            }
            val cookie = cookieManager.getCookie(link)
            Timber.d("cookie: $cookie")

            // 同步 blm_token 到 api cookie
            if (cookie?.contains("blm_token") == true) {
                var token = ""
                for (item in cookie.split(";")) {
                    if (item.contains("blm_token")) {
                        val currentPair = item.split("=", limit = 2)
                        if (currentPair.size != 2) {
                            return
                        }
                        token = currentPair[1].trim()
                        break
                    }
                }
                if (token.isBlank()) return

                // Trimmed the same way as the home URL; the host of the API base becomes the
                // cookie domain.
                var baseUrl = ApiProvider.baseUrl
                var indexOf = baseUrl.indexOf("://")
                if (indexOf != -1) {
                    indexOf += 3 // 跳过 ://
                    indexOf = baseUrl.indexOf("/", indexOf)
                    if (indexOf != -1) {
                        baseUrl = baseUrl.substring(0, indexOf)
                    }
                }

                val domainUrl = baseUrl.toHttpUrl()
                // The expiry is 20 years in milliseconds. The 1000L makes the product a Long,
                // which keeps it from overflowing Int.
                val newCookie = okhttp3.Cookie.Builder().apply {
                    name("blm_token")
                    value(token)
                    domain(domainUrl.host)
                    // 过期时间20年
                    expiresAt(Date().time + 1000L * 60 * 60 * 24 * 365 * 20)
                }.build()
                ApiProvider.cookieJar.saveFromResponse(domainUrl, mutableListOf(newCookie))
                Timber.d("设置api cookie, blm_token: $token")
            }
        }
    }

    /** 分享，参考 ShareRequest 参数 */
    @JavascriptInterface
    fun share(json: String) {
        // Stores the request first. ShareRunnable is posted to the UI thread only when the
        // activity's qtJs holds a non-null shareRequest.
        shareRequest = JsonUtils.fromJson(json, ShareRequest::class.java)
        activity.run {
            if (qtJs?.shareRequest != null) {
                runOnUiThread(ShareRunnable(this))
            }
        }
    }

    /** QQ登录 */
    @JavascriptInterface
    fun signInByQQ(callback: String) {
        // The callback is stored before login starts; notifyQqSignInSucceed later sends the user
        // to it.
        qqCallback = callback

        activity.signInQQ.run {
            // 未创建时创建
            if (tencent == null)
                // The Tencent instance is created once and reused. Each call logs out before
                // logging in with scope "all", so every sign-in starts from a cleared session.
                tencent = AppData.appConfig!!.createTencent()
            listener = SignInQQListener(this@run)
            tencent?.run {
                logout(activity)
                login(activity, "all", listener)
            }
        }
    }

    /** 微信登录 */
    @JavascriptInterface
    fun signInByWx(callback: String) {
        // The state carries the current time, so requests differ. The result later reaches
        // wxCallback through notifyWxSignInSucceed.
        wxCallback = callback
        activity.signInWx.run {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "wx_auth_${System.currentTimeMillis()}"
            WeChat.api.sendReq(req)
        }
    }

    /** 定位 */
    @JavascriptInterface
    fun startLocation(callback: String) {
        Timber.d("startLocation")
        // Stores the callback, then asks for coarse and fine location with a rationale. Granting
        // runs LocationStarter, and denial does nothing, so the page gets no reply.
        locationCallback = callback
        activity.location.run {
            PermissionRequest(activity).apply {
                setRationale("App需要您授权位置权限")
                setPermissions(
                    listOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )
                setOnGranted(LocationStarter(this@run))
                setOnDenied(EmptyAction)
                request()
            }
        }
    }

    /**
     * No-op handler for the alert button.
     */
    private object EmptyCallback : () -> Unit {
        override fun invoke() {}
    }

    /**
     * Uses the last stored callback name, which is an empty string if sign-in was never started.
     */
    fun notifyQqSignInSucceed(user: QQUser) = evaluateJs(qqCallback, JsonUtils.toJson(user))

    fun notifyWxSignInSucceed(user: UserInfo) = evaluateJs(wxCallback, JsonUtils.toJson(user))

    /**
     * Calls the page's onCancel or onComplete from the stored share request, and throws if share
     * was not called first.
     */
    internal fun notifyShareResult(isCancel: Boolean) {
        if (isCancel) {
            evaluateJs(shareRequest!!.onCancel)
        } else {
            evaluateJs(shareRequest!!.onComplete)
        }

    }

    /** 处理Mob验证结果 */
    fun handleMobResult(r: Response<MobResult>) {
        // Success sends the result data as JSON to onComplete. Code -2 calls onCancel with no
        // argument. Any other code sends the message to onFailure, and that message must be
        // non-null. Missing callback names become empty strings.
        if (r.isSuccess) {
            val cb = if (mobRequest?.onComplete != null) mobRequest!!.onComplete else ""
            val json = JsonUtils.toJson(r.data)
            evaluateJs(cb, json)
        } else if (r.code == -2) {
            // 用户取消
            evaluateJs(if (mobRequest?.onCancel != null) mobRequest!!.onCancel else "")
        } else {
            evaluateJs(if (mobRequest?.onFailure != null) mobRequest!!.onFailure else "", r.message!!)
        }
    }
}
