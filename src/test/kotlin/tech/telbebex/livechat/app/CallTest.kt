/*
 * Runs the video call screen end to end against the test backend, with the signed-in user as
 * caller and a second user as liver. Helpers build on each other. place creates a call through the
 * API and packs it into an intent, and call grants permissions and opens VideoCallActivity.
 * connected simulates the liver joining through the engine's handler and waits for the chatter,
 * and ended waits for the backend's end time. Opened activities are closed in reverse order after
 * each test.
 */
package tech.telbebex.livechat.app

import android.Manifest.permission.*
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo.IME_ACTION_SEND
import app.call.CallTimeoutTimer
import app.call.KeepAliveCoroutine
import app.live.chat.main.gift.panel.GiftPanelDialog
import app.message.MessageBus
import app.util.JsonUtils
import backend.User as BackendUser
import io.agora.advancedvideo.rawdata.MediaDataObserverPlugin
import io.agora.rtc.Constants.USER_OFFLINE_QUIT
import android.os.Looper
import java.util.Date
import kotlin.concurrent.thread
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import tech.telbebex.livechat.app.api.ApiProvider
import tech.telbebex.livechat.app.api.call.CreateCallRequest
import tech.telbebex.livechat.app.api.chat.InMessage
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.call.VideoCallActivity
import tech.telbebex.livechat.app.common.WebViewActivity

class CallTest : AppTest() {
    lateinit var liver: BackendUser
    val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun liver() {
        liver = backend.addUser("主播", 0, 0)
        signIn()
    }

    @After
    fun close() = opened.reversed().forEach { it.close() }

    /**
     * The controller is recorded before setup, so it is closed even if setup throws.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent) = Robolectric.buildActivity(c, i).also { opened += it }.setup().get()

    private fun page() = open(WebViewActivity::class.java, Intent().putExtra("url", AppData.appConfig!!.homeUrl))

    /**
     * data!! requires the create call to succeed. The call travels as JSON in the "call" extra.
     */
    private fun place() = runBlocking { ApiProvider.callApi.create(CreateCallRequest(liver.id, 0)) }.data!!.let { Intent().putExtra("call", JsonUtils.toJson(it)) }

    private fun call(i: Intent = place(), grant: Boolean = true): VideoCallActivity {
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        return open(VideoCallActivity::class.java, i)
    }

    private fun connected(i: Intent = place()) = call(i).apply {
        // Passing the liver's uid is what counts as the other party joining.
        rtcEngine!!.handler.onUserJoined(liver.uid, 0)
        await { viewModel.chatter != null }
    }

    private fun ended(a: VideoCallActivity) = await { backend.call(a.viewModel.callId)!!.endTime != null }

    @Test
    fun navToPlacesTheCallOrToastsTheFailure() {
        val web = page()
        web.qtJs!!.navTo("qutao://call?callType=0&userId=${liver.id}")
        await { shadowOf(web).peekNextStartedActivity() != null }
        val i = shadowOf(web).nextStartedActivity
        assertEquals(VideoCallActivity::class.java.name, i.component!!.className)
        assertEquals(backend.calls.single().id, call(i).viewModel.callId)
        web.qtJs!!.navTo("qutao://call?callType=0&userId=${user.id}")
        // Targeting one's own id ends in a toast.
        await { ShadowToast.getTextOfLatestToast() == "不能呼叫自己" }
    }

    @Test
    fun callRunsFromConnectThroughChatAndAGiftToHangUp() {
        val a = connected()
        val b = a.binding
        assertEquals(liver.id, a.viewModel.chatter!!.id)
        b.etChat.setText(" ")
        b.etChat.onEditorAction(IME_ACTION_SEND)
        // A blank message isn't sent and stays in the field.
        assertEquals(" ", b.etChat.text.toString())
        b.etChat.setText("你好")
        b.etChat.onEditorAction(IME_ACTION_SEND)
        // Index 1 is the sent line, prefixed with the sender's nickname.
        await { b.lvChat.adapter.count == 2 }
        assertEquals("我: 你好", b.lvChat.adapter.getItem(1))
        assertEquals("你好", backend.messages.single().content)
        MessageBus.dispatch(InMessage(1, mapOf("content" to "嗨", "fromId" to liver.id)))
        assertEquals("主播: 嗨", b.lvChat.adapter.getItem(2))
        b.btnGift.performClick()
        await { ShadowDialog.getLatestDialog() is GiftPanelDialog }
        ((ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0).performClick()
        // The balance falls from 100 to 99 coins.
        await { backend.coins(user.id) == 99 }
        b.btnHangUp.performClick()
        assertTrue(a.isFinishing)
        // Hang-up finishes the screen at once, while the backend's end time is awaited.
        ended(a)
    }

    @Test
    fun deniedPermissionsCloseTheScreen() {
        val a = call(grant = false)
        val r = shadowOf(a).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED, given for every permission asked, and no engine
        // is then created.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { -1 })
        assertTrue(a.isFinishing)
        assertNull(a.rtcEngine)
    }

    @Test
    fun keepAliveFailureEndsTheCallOnlyAfter30s() {
        val i = place()
        // The backend marks the call inactive, so keep-alives fail.
        backend.calls.single().active = false
        val a = connected(i)
        val vm = a.viewModel
        vm.lastKeepAlive = Date(System.currentTimeMillis() - 29_000)
        runBlocking { KeepAliveCoroutine(vm).run() }
        ShadowLooper.idleMainLooper()
        // 29 s after the last good keep-alive, a failure doesn't end the call.
        assertFalse(a.isFinishing)
        vm.lastKeepAlive = Date(System.currentTimeMillis() - 30_000)
        // At 30 s it does, once the looper is advanced.
        ShadowLooper.idleMainLooper(10, SECONDS)
        await { a.isFinishing }
        ended(a)
    }

    @Test
    fun timeoutClosesAnUnansweredCallWithAToastAndEndsAConnectedOne() {
        val a = call()
        ShadowLooper.idleMainLooper(60, SECONDS)
        assertTrue(a.isFinishing)
        // An unanswered call closes after 60 s with a toast and without an end time.
        assertNull(a.viewModel.endTime)
        assertEquals("对方手机可能不在身边，建议稍后再次尝试或发文字消息留言", ShadowToast.getTextOfLatestToast())
        val b = connected()
        // Called directly on a connected call, the timer's finish also ends it on the backend.
        CallTimeoutTimer(b, 1, 1).onFinish()
        assertTrue(b.isFinishing)
        ended(b)
    }

    @Test
    fun layoutFollowsTheOtherPartysEventsOnly() {
        val a = connected()
        val h = a.rtcEngine!!.handler
        val b = a.binding
        val small = a.dpToPx(103)
        h.onFirstRemoteVideoDecoded(liver.uid + 1, 1, 1, 0)
        assertEquals(0, b.flRemoteVideo.childCount)
        // Decoding reported from a worker thread takes effect only after the main looper runs.
        thread { h.onFirstRemoteVideoDecoded(liver.uid, 1, 1, 0) }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, b.flRemoteVideo.childCount)
        // The remote view takes the small 103 dp width. Once the liver mutes video, the local view
        // takes that width.
        assertEquals(small, b.flRemoteVideo.layoutParams.width)
        h.onUserMuteVideo(liver.uid + 1, true)
        assertEquals(small, b.flRemoteVideo.layoutParams.width)
        h.onUserMuteVideo(liver.uid, true)
        assertEquals(small, b.flLocalVideo.layoutParams.width)
        h.onUserOffline(liver.uid + 1, USER_OFFLINE_QUIT)
        assertFalse(a.isFinishing)
        // The liver going offline ends the call, while another uid's going offline does not.
        h.onUserOffline(liver.uid, USER_OFFLINE_QUIT)
        assertTrue(a.isFinishing)
    }

    @Test
    fun lowBalanceOffersRechargeAndTheAccountPage() {
        val web = page()
        val i = place()
        // Zero coins and paper before connecting make the low-balance dialog appear once the call
        // connects.
        backend.user(user.id)!!.run { buyCoin = 0; paper = 0 }
        val a = connected(i)
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val low = ShadowAlertDialog.getLatestAlertDialog()
        a.binding.etChat.setText("你好")
        a.binding.etChat.onEditorAction(IME_ACTION_SEND)
        // Sending a chat with no balance raises a second dialog. Its positive button opens
        // recharge on the page and keeps the call open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        assertTrue(js(web)!!.contains("recharge"))
        assertFalse(a.isFinishing)
        // The first dialog's positive button opens the account page and ends the call, and no chat
        // reached the backend.
        low.getButton(BUTTON_POSITIVE).performClick()
        assertTrue(js(web)!!.contains("account"))
        assertTrue(a.isFinishing)
        assertTrue(backend.messages.isEmpty())
    }

    @Test
    fun liverFramesAreUploadedAndChecked() {
        val i = place()
        // The caller placed the call, then the session switches to the liver so this screen runs
        // on the receiving side.
        user = liver
        signIn()
        val a = call(i)
        await { a.viewModel.uploadToken != null }
        val c = backend.call(a.viewModel.callId)!!
        // Feeds 4x4 NV21 frames of 24 bytes (16 luma plus 8 chroma) repeatedly until the backend
        // records an image.
        await { MediaDataObserverPlugin.the().onCaptureVideoFrame(ByteArray(24) { 99 }, 4, 4, 0, 0); c.images.isNotEmpty() }
        val key = c.images.single().removePrefix(backend.cdnHost + "/")
        // Verification uploads are stored under verify/ and the call id.
        assertTrue(key.startsWith("verify/${c.id}/"))
        assertEquals(0xFF.toByte(), backend.files[key]!![0])
    }
}
