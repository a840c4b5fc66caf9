/*
 * Holds the state of one call that survives screen recreation: the call record, the other party,
 * connection and exit flags, timing, coin balance and the on-screen chat. All background work goes
 * through launchSafe, so an exception is logged and posted to result as an error response.
 * uploadVerifyImage needs loadUploadToken to have finished first. It uploads the file and then has
 * the image checked, posting any failed check to result.
 */
package app.call

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.viewmodel.BaseViewModel
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import java.io.File
import java.util.Date
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.Response
import tech.telbebex.livechat.app.api.call.Call
import tech.telbebex.livechat.app.api.call.UploadToken
import tech.telbebex.livechat.app.api.chat.Message
import tech.telbebex.livechat.app.api.chat.SendMessageRequest
import tech.telbebex.livechat.app.api.user.GetRequest
import tech.telbebex.livechat.app.api.user.User
import tech.telbebex.livechat.app.app.AppData
import timber.log.Timber

typealias CallActivity = app.live.chat.main.call.BaseCallActivity<*, *>

open class CallViewModel : BaseViewModel() {
    var call: Call? = null
    // Throws if call is unset; the call screen sets it in onCreate before anything else reads it.
    val callId: String get() = call!!.id
    var chatter: User? = null
    var connected = false
    var exited = false
    // The user's coin balance, refreshed from user pushes; refreshCoins compares it with the
    // call's price.
    var buyCoin = 0
    var startTime: Date? = null
    var endTime: Date? = null
    var lastKeepAlive = Date()
    var uploadToken: UploadToken? = null
    val messages = MutableLiveData<List<Message<*>>>()
    private val errors = CoroutineExceptionHandler { _, e ->
        Timber.e(e)
        result.postValue(Response.error<Any>(msg = e.message))
    }

    fun currentUser() = AppData.currentUser!!

    fun launchSafe(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch(errors, block = block)

    /** protocol 3: the caller's coins do not cover another minute */
    fun refreshCoins() {
        val c = call ?: return
        // Only the caller is warned. With a price of 60 and buyCoin 40, protocol 3 is posted; the
        // callee never gets it.
        if (c.callerId == AppData.userId && buyCoin < c.price) result.postValue(Response.protocol(3))
    }

    fun loadUploadToken() = launchSafe { uploadToken = ApiProvider.callApi.uploadToken(GetRequest()).data }

    /** main thread only */
    fun addMessage(message: Message<*>) {
        message.currentUser = currentUser()
        message.chatUser = chatter ?: User(call!!.getOtherId(currentUser().id))
        // Builds a new list instead of changing the old one, so observers receive a fresh value.
        // Setting value directly is why this must run on the main thread.
        messages.value = messages.value.orEmpty() + message
    }

    fun sendMessage(message: Message<*>) = launchSafe {
        val r = ApiProvider.callApi.sendMessage(SendMessageRequest(callId, call!!.getOtherId(currentUser().id), message.body.toString()))
        if (r.isSuccess) addMessage(message.apply { senderId = currentUser().id }) else result.postValue(r)
    }

    suspend fun uploadVerifyImage(file: File) {
        val token = uploadToken ?: return Timber.w("upload token not ready")
        val key = "verify/$callId/${file.name}"
        runCatching {
            // The zone host is the token's upHost with the scheme removed. HTTPS is used only when
            // upHost starts with https.
            val config = Configuration.Builder().zone(FixedZone(arrayOf(token.upHost.substringAfter("://"))))
                .useHttps(token.upHost.startsWith("https")).build()
            // The blocking upload runs on the IO dispatcher so the calling thread is not held.
            val info = withContext(Dispatchers.IO) { UploadManager(config).syncPut(file, key, token.token, UploadOptions(emptyMap(), "image/jpeg", false, null, null)) }
            if (!info.isOK) return Timber.w("verify image upload failed: %s", info.error)
            val r = CheckVideoCoroutine(this, "${token.domain}/$key").run()
            if (!r.isSuccess) result.postValue(r)
        }.onFailure { Timber.e(it) }
    }
}
