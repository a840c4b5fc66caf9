/*
 * Hosts a web page in a WebView and connects it to native features through a JavaScript bridge.
 * initView reads the url and a flag from the intent, sets up the WebView and its clients and,
 * unless the flag is set, creates a JsBridge that it stores in AppData and passes to several
 * lifecycle-observing helpers. The lifecycle callbacks share state with AppData and MyApp: onPause
 * starts a repeating background timer that onResume cancels, and onResume replies to a pending
 * call from AppData.startExtra through the shared bridge. The companion's openFileChooser opens
 * album pickers and hands the chosen files back through a ValueCallback.
 */
package tech.telbebex.livechat.app.common

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.api.widget.Widget
import java.io.File
import java.io.FileInputStream
import java.util.Timer
import lib.app.core.main.base.BaseActivity
import lib.app.core.main.databinding.ActivityWebViewBinding
import app.jsbridge.JsBridge
import lib.app.core.main.task.BackgroundTimerTask
import app.login.MainActivity
import lib.app.core.main.ui.PageWebChromeClient
import lib.app.core.main.util.ActivityWindowHelper
import app.util.DebugTools
import app.util.StatusBarUtils
import lib.app.core.main.util.SchemeLauncher
import android.text.TextUtils
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.app.MyApp
import tech.telbebex.livechat.app.keepalive.GrayService
import tech.telbebex.livechat.app.keepalive.WhiteService
import timber.log.Timber

class WebViewActivity : BaseActivity<MainActivity, ActivityWebViewBinding>() {

    /**
     * Created in initView unless noQtJs is set; while it is non-null, back presses go to the page
     * instead of the WebView history.
     */
    var qtJs: JsBridge? = null
    /**
     * Read from the intent extra "noQtJs". When it is true, no bridge is created, no JavaScript
     * interface is added and the lateinit helpers below are never set.
     */
    var noQtJs = false
    /**
     * True when the loaded url equals AppData.appConfig.homeUrl. The home activity publishes its
     * WebView to AppData and registers keep-alive again on every resume.
     */
    var isHome = false

    /**
     * Each helper gets the bridge and is added as a lifecycle observer in initView. They are set
     * only when noQtJs is false and initView gets past the early returns.
     */
    lateinit var shareQQ: ShareQQ
    lateinit var shareWx: ShareWx
    lateinit var signInQQ: SignInQQ
    lateinit var signInWx: SignInWx
    lateinit var location: Location
    lateinit var mobVerify: MobVerify
    lateinit var quickLogin: YdQuickLogin

    override val viewModelClass: Class<MainActivity> = MainActivity::class.java
    override val layoutId = R.layout.activity_web_view

    override fun initView() {
        StatusBarUtils.setTransparent(this, true)

        StatusBarUtils.setDarkIcons(this)

        // A missing extras bundle gives null, which the emptiness check below treats as empty, so
        // the activity finishes.
        val url = this.intent.extras?.getString("url")

        noQtJs = this.intent?.extras?.getBoolean("noQtJs") ?: false

        if (TextUtils.isEmpty(url)) {
            this.finish()
            return
        }

        // AppData.appConfig must be non-null here or this line throws. If a home bridge is already
        // registered in AppData, initView stops here, and nothing is configured or loaded in this
        // WebView.
        isHome = url == AppData.appConfig!!.homeUrl
        if (isHome && AppData.qtJs != null) {
            return
        }

        // Cookies for the home url are synced only while a user is logged in.
        if (url == AppData.appConfig!!.homeUrl && AppData.currentUser != null) {
            val cookie = CookieManager.getInstance()

            DebugTools.syncCookie(url, cookie)
        }

        // setShowWhenLocked exists only from API 27. The window flags below are applied on every
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            this.setShowWhenLocked(true)
        }

        this.registerKeepAlive()

        this.window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        ActivityWindowHelper(this, true, null)

        // Remote WebView debugging is turned on only for debuggable builds, as read from the
        // application flags.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        if (!noQtJs) {
            qtJs = JsBridge(this, binding.webview)
        }

        binding.webview.settings.javaScriptEnabled = true

        binding.webview.settings.domStorageEnabled = true
        binding.webview.settings.allowFileAccess = true
        binding.webview.settings.allowFileAccessFromFileURLs = false
        binding.webview.settings.allowUniversalAccessFromFileURLs = false

        binding.webview.settings.loadsImagesAutomatically = true

        if (!noQtJs) {
            // Exposes the bridge to page scripts under the global name qtJs.
            binding.webview.addJavascriptInterface(qtJs!!, "qtJs")
        }

        binding.webview.webViewClient = PageWebViewClient()
        binding.webview.webChromeClient = PageWebChromeClient(this)

        if (isHome) {
            AppData.webView = binding.webview
        }

        if (!noQtJs) {
            // Only the first bridge is kept as AppData.qtJs, while currentQtJs always points to
            // the newest activity's bridge.
            if (AppData.qtJs == null) {
                AppData.qtJs = qtJs
            }

            AppData.currentQtJs = qtJs

            signInQQ = SignInQQ(this, qtJs!!)
            lifecycle.addObserver(signInQQ)

            signInWx = SignInWx(this, qtJs!!)
            lifecycle.addObserver(signInWx)

            shareQQ = ShareQQ(this, qtJs!!)
            lifecycle.addObserver(shareQQ)

            shareWx = ShareWx(this, qtJs!!)
            lifecycle.addObserver(shareWx)

            location = Location(this, qtJs!!)
            lifecycle.addObserver(location)

            mobVerify = MobVerify(this, qtJs!!)
            lifecycle.addObserver(mobVerify)

            quickLogin = YdQuickLogin(this, qtJs!!)
            lifecycle.addObserver(quickLogin)
        }

        Timber.d("$this 加载 $url")

        ApiLogger.info("userId ${AppData.userId} $this 加载 $url")
        binding.webview.loadUrl(url!!)
    }

    /**
     * Each call creates a new KeepAlive observer and a new receiver registration for screen off,
     * screen on and user-present broadcasts, then starts both services. It runs once from initView
     * and again on every resume of the home page.
     */
    fun registerKeepAlive() {
        val keepAlive = KeepAlive(this)
        lifecycle.addObserver(keepAlive)

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        keepAlive.context.registerReceiver(keepAlive.receiver, filter)

        keepAlive.context.startService(Intent(keepAlive.context, WhiteService::class.java))
        keepAlive.context.startService(Intent(keepAlive.context, GrayService::class.java))
    }

    /**
     * signInQQ sees the result first. If it handles the result, shareQQ is not called.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var result = signInQQ.onActivityResult(requestCode, resultCode, data)

        if (result) {
            return
        }

        result = shareQQ.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * With a bridge, the page handles the back action through web.goBack and the activity never
     * finishes here. Without a bridge, WebView history is used before the activity finishes.
     */
    override fun onBackPressed() {
        if (qtJs != null) {
            qtJs!!.evaluateJs("web.goBack")
        } else {
            if (binding.webview.canGoBack()) {
                binding.webview.goBack()
            } else {
                this.finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        Timber.d("$this onResume")

        // Stops the background task that onPause scheduled.
        MyApp.timer?.cancel()

        ApiLogger.info("userId: ${AppData.userId} $this onResume")

        if (isHome) {
            this.registerKeepAlive()
        }

        // Uses the shared home bridge from AppData, not this activity's own bridge.
        AppData.qtJs?.evaluateJs("web.rePlayVideo")

        binding.webview.onResume()

        Timber.d("startExtra: ${AppData.startExtra}")

        // A startExtra of type 1 means the app was opened from a call notification. After a 10 ms
        // post, its JSON is parsed into a Call and the call id is sent to the page. startExtra is
        // left as it is here.
        if (AppData.startExtra != null && AppData.startExtra!!.type == 1) {
            Timber.d("从通知唤起呼叫, json:%s", AppData.startExtra!!.json)
            val json = AppData.startExtra!!.json
            Handler().postDelayed({
                var call: Call
                try {
                    call = JSON.parseObject(json, Call::class.java)

                    // callType 0 maps to web.replyCall; any other value maps to
                    // web.replyAudioCall.
                    if (call.callType == 0) {
                        Timber.d("呼叫视频")
                        AppData.qtJs?.evaluateJs("web.replyCall", arrayOf(call.id))
                    } else {
                        Timber.d("呼叫语音")
                        AppData.qtJs?.evaluateJs("web.replyAudioCall", arrayOf(call.id))
                    }
                } catch (e: Exception) {
                    // Unparseable JSON is only logged, and no reply reaches the page.
                    Timber.e(e, "呼叫异常")
                }
            }, 10)
        }
    }

    override fun onPause() {
        super.onPause()

        ApiLogger.info("userId: ${AppData.userId} $this onPause")
        // The previous timer is cancelled before it is replaced, so MyApp.timer holds one running
        // timer. The task first runs after 1 s and then every 5 s until onResume cancels it.
        MyApp.timer?.cancel()
        MyApp.timer = Timer()
        MyApp.timer!!.scheduleAtFixedRate(BackgroundTimerTask(), 1000, 5000)
    }

    inner class PageWebViewClient : WebViewClient() {

        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            val url = request!!.url.toString()
            // Files on shared storage are exposed to the page behind the http://qtappfile/ prefix
            if (!url.startsWith("http://qtappfile/")) {
                return super.shouldInterceptRequest(view, request)
            } else {
                try {
                    val file: File
                    val context = view!!.context
                    val path = url.substring(17)
                    val uri = Uri.parse(path)
                    val cursor =
                        context.contentResolver.query(uri, arrayOf("_data"), null, null, null)
                    if (cursor == null) {
                        file = File(uri.path)
                    } else cursor.use {
                        val idx = cursor.getColumnIndexOrThrow("_data")
                        cursor.moveToFirst()
                        file = File(cursor.getString(idx))
                    }
                    // Only files whose canonical path lies under the external storage root are
                    // served. canonicalPath resolves ".." and symlinks, and the added slash stops
                    // a sibling directory that shares the prefix from matching. Any other file
                    // falls back to normal loading.
                    if (!file.canonicalPath.startsWith(Environment.getExternalStorageDirectory().canonicalPath + "/")) {
                        return super.shouldInterceptRequest(view, request)
                    }
                    val fis = FileInputStream(file)
                    // Every served file is labelled image/jpg, and the open stream is passed to
                    // the WebView to read.
                    return WebResourceResponse("image/jpg", "UTF-8", fis)
                } catch (e: Exception) {
                    // Failures such as an empty cursor or an unreadable file end up in the default
                    // handling below.
                    e.printStackTrace()
                }

                return super.shouldInterceptRequest(view, request)
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            Timber.d("加载完成 url: %s", url)
            super.onPageFinished(view, url)

            // initView already sets this to true; this line turns it back on only if something
            // changed it.
            if (!binding.webview.settings.loadsImagesAutomatically) {
                binding.webview.settings.loadsImagesAutomatically =
                    true
            }

            val cookieManager = CookieManager.getInstance()
            // A non-blank page cookie is copied to ApiProvider so native API calls use the same
            // web session. A blank cookie leaves ApiProvider unchanged.
            val cookie = cookieManager.getCookie(url)

            Timber.d("cookie: %s", cookie)

            if (!cookie.isNullOrBlank()) {
                ApiProvider.setCookie(cookie)
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            Timber.d("开始打开 url: %s", url)
            super.onPageStarted(view, url, favicon)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url?.toString() ?: ""

            // These two app schemes go to SchemeLauncher with a message for when the target app is
            // missing, and this activity finishes. Returning true stops the WebView from loading
            // them.
            if (url.startsWith("alipays://")) {
                val context = view!!.context
                SchemeLauncher.open(context, url, "请安装支付宝")
                finish()
                return true
            } else {
                // run is inline, so the returns inside it leave shouldOverrideUrlLoading itself.
                run {
                    if (url.startsWith("weixin://")) {
                        val context = view!!.context
                        SchemeLauncher.open(context, url, "请安装微信")
                        finish()
                        return true
                    } else {
                        return super.shouldOverrideUrlLoading(view, request)
                    }
                }
            }
        }

        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            // The failed content is replaced with an empty page, and the error text view is shown.
            binding.webview.loadDataWithBaseURL(
                null,
                "",
                "text/html",
                "utf-8",
                null
            )
            binding.tvError.visibility = View.VISIBLE
            binding.tvError.text =
                "404，页面不存在"
        }
    }

    companion object {

        @JvmStatic
        fun openFileChooser(
            activity: WebViewActivity,
            callback: ValueCallback<*>,
            count: Int,
            type: String
        ) {
            when {
                type == "image/camera" -> {
                    Album.camera(activity)
                        .image()
                        .onResult { result ->
                            Timber.d("take photo: %s", result)
                            (callback as ValueCallback<Uri>).onReceiveValue(Uri.fromFile(File(result)))
                        }
                        .onCancel {
                            (callback as ValueCallback<Any?>).onReceiveValue(null)
                        }
                        .start()
                }
                type == "video/*" -> {
                    try {
                        val statusBarColor =
                            ContextCompat.getColor(activity, R.color.albumColorPrimaryDark)
                        val toolbarColor =
                            ContextCompat.getColor(activity, R.color.albumColorPrimary)
                        val navigationBarColor =
                            ContextCompat.getColor(activity, R.color.albumColorPrimaryBlack)
                        val widget = Widget.newDarkBuilder(activity)
                            .statusBarColor(statusBarColor)
                            .toolBarColor(toolbarColor)
                            .navigationBarColor(navigationBarColor)
                            .title(R.string.album_title)
                            .mediaItemCheckSelector(
                                ContextCompat.getColor(activity, R.color.albumSelectorNormal),
                                ContextCompat.getColor(activity, R.color.albumColorPrimary)
                            )
                            .bucketItemCheckSelector(
                                ContextCompat.getColor(activity, R.color.albumSelectorNormal),
                                ContextCompat.getColor(activity, R.color.albumColorPrimary)
                            )
                            .buttonStyle(
                                Widget.ButtonStyle.newDarkBuilder(activity)
                                    .setButtonSelector(
                                        ContextCompat.getColor(activity, R.color.albumColorPrimary),
                                        ContextCompat.getColor(activity, R.color.albumColorPrimaryDark)
                                    )
                                    .build()
                            )
                            .build()

                        Album.video(activity)
                            .singleChoice()
                            .camera(true)
                            .columnCount(2)
                            .widget(widget)
                            .onResult { result ->
                                (callback as ValueCallback<Array<Uri>>).onReceiveValue(arrayOf(Uri.fromFile(File(result[0].path))))
                            }
                            .onCancel {
                                (callback as ValueCallback<Any?>).onReceiveValue(null)
                            }
                            .start()
                    } catch (e: Exception) {
                        // If building or starting the video picker fails, the error is only logged
                        // and the callback is never called.
                        Timber.d("video load error: %s", e.stackTrace)
                    }

                }
                else -> {
                    // Builds the same picker styling as the video branch.
                    val statusBarColor =
                        ContextCompat.getColor(activity, R.color.albumColorPrimaryDark)
                    val toolbarColor =
                        ContextCompat.getColor(activity, R.color.albumColorPrimary)
                    val navigationBarColor =
                        ContextCompat.getColor(activity, R.color.albumColorPrimaryBlack)

                    val widget = Widget.newDarkBuilder(activity)
                        .statusBarColor(statusBarColor)
                        .toolBarColor(toolbarColor)
                        .navigationBarColor(navigationBarColor)
                        .title(R.string.album_title)
                        .mediaItemCheckSelector(
                            ContextCompat.getColor(activity, R.color.albumSelectorNormal),
                            ContextCompat.getColor(activity, R.color.albumColorPrimary)
                        )
                        .bucketItemCheckSelector(
                            ContextCompat.getColor(activity, R.color.albumSelectorNormal),
                            ContextCompat.getColor(activity, R.color.albumColorPrimary)
                        )
                        .buttonStyle(
                            Widget.ButtonStyle.newDarkBuilder(activity)
                                .setButtonSelector(
                                    ContextCompat.getColor(activity, R.color.albumColorPrimary),
                                    ContextCompat.getColor(activity, R.color.albumColorPrimaryDark)
                                )
                                .build()
                        )
                        .build()

                    Album.image(activity)
                        .multipleChoice()
                        .camera(true)
                        .columnCount(2)
                        .selectCount(count)
                        .afterFilterVisibility(true)
                        .widget(widget)
                        .onResult { result ->
                            val uriList = arrayOfNulls<Uri>(result.size)
                            // Entries with an empty path stay null, so the array keeps the length
                            // and order of result. For example, three picks where the second is
                            // empty give [uri, null, uri].
                            for (i in uriList.indices) {
                                val path = result[i].path
                                if (!path.isEmpty()) {
                                    uriList[i] = Uri.fromFile(File(path))
                                }
                            }

                            (callback as ValueCallback<Array<Uri?>>).onReceiveValue(uriList)
                        }
                        .onCancel {
                            (callback as ValueCallback<Any?>).onReceiveValue(null)
                        }
                        .start()
                }
            }
        }
    }
}
