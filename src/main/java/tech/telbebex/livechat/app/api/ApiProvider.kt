/*
 * Builds the Retrofit services for the chat API against a changeable base URL. It keeps the
 * session cookies in shared preferences so they survive restarts. Retrofit is rebuilt whenever
 * baseUrl changes, and each access to userApi or callApi makes a service for the current URL.
 * Requests and responses use the shared Gson and a DNS lookup capped at five seconds.
 */
package tech.telbebex.livechat.app.api

import app.core.context.AppContextProvider
import app.util.JsonUtils
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.api.call.CallRecordTime
import tech.telbebex.livechat.app.api.call.CreateCallRequest
import tech.telbebex.livechat.app.api.call.KeepAlive
import tech.telbebex.livechat.app.api.call.UploadToken
import tech.telbebex.livechat.app.api.call.VideoCallCheckRequest
import tech.telbebex.livechat.app.api.call.VoiceCallCheckRequest
import tech.telbebex.livechat.app.api.chat.SendMessageRequest
import tech.telbebex.livechat.app.api.social.Gift
import tech.telbebex.livechat.app.api.social.SendGiftRequest
import tech.telbebex.livechat.app.api.user.GetBaseRequest
import tech.telbebex.livechat.app.api.user.GetRequest
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.api.user.WxSignInRequest
import tech.telbebex.livechat.app.api.wechat.UserInfo
import tech.telbebex.livechat.app.app.AppConfig

/**
 * User and config endpoints; each POSTs its request object as a JSON body.
 */
interface UserApi {
    @POST("user/get") suspend fun get(@Body request: GetRequest): Response<User>
    @POST("user/getBase") suspend fun getBase(@Body request: GetBaseRequest): Response<User>
    @POST("user/wxSignIn") suspend fun wxSignIn(@Body request: WxSignInRequest): Response<UserInfo>
    @POST("app/config") suspend fun config(@Body request: GetRequest): Response<AppConfig>
}

/**
 * Call, gift and chat endpoints, posted the same way.
 */
interface CallApi {
    @POST("call/create") suspend fun create(@Body request: CreateCallRequest): Response<Call>
    @POST("call/keepAlive") suspend fun keepAlive(@Body request: KeepAlive): Response<Any>
    @POST("call/recordTime") suspend fun recordTime(@Body request: CallRecordTime): Response<Any>
    @POST("call/checkVideo") suspend fun checkVideo(@Body request: VideoCallCheckRequest): Response<Any>
    @POST("call/checkVoice") suspend fun checkVoice(@Body request: VoiceCallCheckRequest): Response<Any>
    @POST("call/uploadToken") suspend fun uploadToken(@Body request: GetRequest): Response<UploadToken>
    @POST("gift/list") suspend fun giftList(@Body request: GetRequest): Response<List<Gift>>
    @POST("gift/send") suspend fun sendGift(@Body request: SendGiftRequest): Response<SendGiftRequest>
    @POST("chat/send") suspend fun sendMessage(@Body request: SendMessageRequest): Response<Any>
}

object ApiProvider {
    /**
     * Must be a valid URL ending in a slash before any service is used; changing it takes effect
     * on the next userApi or callApi access.
     */
    var baseUrl = ""
    val apiUrls = mutableListOf<String>()

    private val prefs by lazy { AppContextProvider.get().getSharedPreferences("cookies", 0) }

    val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val edit = prefs.edit()
            // Keys are domain|name, so a newer cookie with the same domain and name replaces the
            // older one whatever its path.
            cookies.forEach { edit.putString("${it.domain}|${it.name}", it.toString()) }
            edit.apply()
        }

        // Every stored string is parsed again against the request URL and kept only if it matches
        // that URL and has not expired. Expired ones stay in the preferences until clearCookies.
        override fun loadForRequest(url: HttpUrl) = prefs.all.values.mapNotNull { Cookie.parse(url, it.toString()) }
            .filter { it.matches(url) && it.expiresAt > System.currentTimeMillis() }
    }

    /** Cookie header of the page ("a=b; c=d") saved for the API host */
    fun setCookie(cookie: String) {
        val url = baseUrl.toHttpUrl()
        // Each "name=value" part becomes a cookie for the API host: "sid=1; lang=en" stores two
        // entries. Parts that fail to parse are dropped.
        cookieJar.saveFromResponse(url, cookie.split(";").mapNotNull { Cookie.parse(url, it.trim()) })
    }

    fun clearCookies() = prefs.edit().clear().apply()

    private var retrofit: Retrofit? = null

    private fun <T> api(service: Class<T>): T {
        // The cached Retrofit is reused only while its base URL string equals baseUrl.
        if (retrofit?.baseUrl()?.toString() != baseUrl) {
            val client = OkHttpClient.Builder().cookieJar(cookieJar).dns(XDns(5)).build()
            retrofit = Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create(JsonUtils.gson)).build()
        }
        return retrofit!!.create(service)
    }

    /**
     * A service kept in a variable keeps the base URL it was built with.
     */
    val userApi get() = api(UserApi::class.java)
    val callApi get() = api(CallApi::class.java)
}
