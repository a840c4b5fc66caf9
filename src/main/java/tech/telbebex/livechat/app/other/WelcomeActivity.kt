/*
 * Starts the app. Debuggable builds first offer a dialog to override the API and H5 addresses,
 * while other builds fetch the remote configuration at once. viewModel.result is observed:
 * protocol 3 applies any typed overrides and calls update with openHome as the follow-up, and any
 * failed result shows a retry-or-exit dialog. openHome opens the web view on the configured home
 * URL and then closes this screen.
 */
package tech.telbebex.livechat.app.other

import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import app.dialog.AlertDialogBuilder
import app.jsbridge.CloseWelcomeAction
import app.jsbridge.ExitWelcomeAction
import app.jsbridge.H5DevUrlFiller
import app.jsbridge.H5Local2UrlFiller
import app.jsbridge.H5LocalUrlFiller
import app.jsbridge.LoadBaseUrlAction
import app.jsbridge.LocalUrlFiller
import app.jsbridge.ReleaseViewModelAction
import app.jsbridge.ReloadBaseUrlAction
import app.jsbridge.RetryLoadAction
import app.jsbridge.fetchBaseUrl
import app.login.CookieSyncCallback
import app.login.MainActivity
import app.ui.util.ActivityWelcomeBinding
import app.ui.util.BaseUrlBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import lib.app.core.main.base.BaseActivity
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.common.WebViewActivity

/** launcher: config file → app config and user → the home page */
class WelcomeActivity : BaseActivity<MainActivity, ActivityWelcomeBinding>() {
    override val viewModelClass = MainActivity::class.java
    override val layoutId = R.layout.activity_welcome

    /** urls typed in the debug dialog, applied over the config file's */
    private var devBaseUrl = ""
    private var devH5Url = ""

    override fun initView() {
        viewModel.result.observe(this) {
            if (it.protocol == 3) {
                // Blank overrides leave the fetched values. A typed base URL also becomes the only
                // entry in apiUrls.
                if (devBaseUrl.isNotBlank()) {
                    ApiProvider.baseUrl = devBaseUrl
                    ApiProvider.apiUrls.apply { clear(); add(devBaseUrl) }
                }
                if (devH5Url.isNotBlank()) AppData.h5Url = devH5Url
                viewModel.update(true, CookieSyncCallback(::openHome))
            } else if (!it.isSuccess) {
                AlertDialogBuilder(this).apply {
                    setTitle("提示")
                    setMessage("网络连接失败，请检查网络后重试")
                    setCancelable(false)
                    setPositiveButton("重试", RetryLoadAction(this@WelcomeActivity))
                    setNegativeButton("退出") {
                        ReleaseViewModelAction(this@WelcomeActivity)()
                        ExitWelcomeAction(this@WelcomeActivity)()
                    }
                }.show()
            }
        }
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) showBaseUrlDialog() else loadBaseUrl()
    }

    fun loadBaseUrl() {
        // The fetch runs in lifecycleScope on the IO dispatcher, so it is cancelled with the
        // activity.
        lifecycleScope.launch(Dispatchers.IO) { viewModel.fetchBaseUrl() }
    }

    private fun showBaseUrlDialog() {
        // The dialog is prefilled with the current addresses, and the four filler buttons write
        // preset values into the fields. It can't be cancelled, so one of its two buttons must be
        // pressed.
        val urls = DataBindingUtil.inflate<BaseUrlBinding>(layoutInflater, R.layout.base_url, null, false)
        urls.etBaseUrl.setText(ApiProvider.baseUrl)
        urls.etH5Url.setText(AppData.h5Url)
        urls.tvLocal.setOnClickListener(LocalUrlFiller(urls))
        urls.tvH5Dev.setOnClickListener(H5DevUrlFiller(urls))
        urls.tvH5Local.setOnClickListener(H5LocalUrlFiller(urls))
        urls.tvH5Local2.setOnClickListener(H5Local2UrlFiller(urls))
        AlertDialogBuilder(this).apply {
            setTitle("服务器地址")
            setView(urls.root)
            setCancelable(false)
            setPositiveButton("确定") {
                // Input is trimmed, so whitespace-only text counts as blank and is ignored at
                // protocol 3.
                devBaseUrl = urls.etBaseUrl.text.toString().trim()
                devH5Url = urls.etH5Url.text.toString().trim()
                LoadBaseUrlAction(this@WelcomeActivity)()
            }
            // The default button doesn't touch the overrides, so they stay blank and the fetched
            // configuration is used.
            setNegativeButton("默认", ReloadBaseUrlAction(this@WelcomeActivity))
        }.show()
    }

    private fun openHome() {
        // appConfig must be loaded by now or the !! throws. The home page is started before this
        // screen is closed.
        startActivity(Intent(this, WebViewActivity::class.java).putExtra("url", AppData.appConfig!!.homeUrl))
        CloseWelcomeAction(this)()
    }
}
