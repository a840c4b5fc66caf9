/*
 * Loads a remote JSON config and applies its endpoint values to ApiProvider and AppData. The
 * config address is chosen from the APK info and the package name. Up to three fetch attempts are
 * made, and a successful parse overwrites the base URL, the API URL list and the H5 URL. The view
 * model's result receives Response.protocol(3) at the end in every case.
 */
package app.jsbridge

import timber.log.Timber

import android.os.Build
import app.ApkInfoHolder
import app.viewmodel.BaseViewModel
import app.core.context.AppContextProvider
import app.util.JsonUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import tech.telbebex.livechat.app.api.ApiLogger
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.QutaoConfig
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.XDns
import tech.telbebex.livechat.app.app.AppData
import java.util.concurrent.TimeUnit

/**
 * 去远程获取baseUrl
 */
suspend fun BaseViewModel.fetchBaseUrl() {
    val info = ApkInfoHolder.load(AppContextProvider.get())
    ApiLogger.info(info)
    // Marked builds take the suffix from inviteUid and others from appStore, and a null or blank
    // value falls back to the bare package file; for example, appStore "x" yields
    // <package>.x.json.
    val pageUrl = if (info.majia) {
        // 马甲包
        if (info.inviteUid.isNullOrBlank()) {
            "https://config-host.example/url/${AppContextProvider.get().packageName}.json"
        } else {
            "https://config-host.example/url/${AppContextProvider.get().packageName}.${info.inviteUid}.json"
        }
    } else {
        if (info.appStore.isNullOrBlank()) {
            "https://config-host.example/url/${AppContextProvider.get().packageName}.json"
        } else {
            "https://config-host.example/url/${AppContextProvider.get().packageName}.${info.appStore}.json"
        }
    }
    var count = 0
    // 最多尝试3次
    // User-Agent: 平台详细信息 应用程序的内核信息 浏览器信息
    val userAgent = "Mozilla/5.0 (Android ${Build.VERSION.RELEASE}/${Build.BRAND}/${Build.PRODUCT}/${Build.MODEL}/${Build.ID}) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/88.0.4324.96 Mobile Safari/537.36"
    while (count < 3) {
        try {
            // Each attempt builds a fresh client with XDns(3) and 3-second connect and read
            // timeouts.
            val client = OkHttpClient.Builder()
                .dns(XDns(3))
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build()
            val response = client.newCall(
                Request.Builder()
                    .url(pageUrl)
                    .addHeader("User-Agent", userAgent)
                    .build()
            ).execute()
            // A null body reads as blank, and a blank config ends the loop at once instead of
            // counting as a failed attempt.
            val configJson = response.body?.string() ?: ""
            if (configJson.isBlank()) {
                this.result.postValue(Response.protocol(3))
                break
            }
            Timber.d("pageUrl:$pageUrl, getBaseUrl: $configJson")
            ApiLogger.debug("config: $configJson")
            val config = JsonUtils.fromJson(configJson, QutaoConfig::class.java)
            if (!config.baseUrl.isNullOrBlank()) {
                ApiProvider.baseUrl = config.baseUrl!!
            }
            if (!config.h5Url.isNullOrBlank()) {
                AppData.h5Url = config.h5Url!!
            }
            // A present apiUrls list replaces the current list outright, even when it is empty,
            // and the check below then seeds an empty list with baseUrl.
            config.apiUrls?.let {
                ApiProvider.apiUrls.clear()
                ApiProvider.apiUrls.addAll(it)
            }
            if (ApiProvider.apiUrls.isEmpty()) {
                ApiProvider.apiUrls.add(ApiProvider.baseUrl)
            }
            break
        } catch (ex: Throwable) {
            Timber.e(ex, "获取baseUrl失败, pageUrl:$pageUrl")
            count++
        }
    }
    result.postValue(Response.protocol(3))
}
