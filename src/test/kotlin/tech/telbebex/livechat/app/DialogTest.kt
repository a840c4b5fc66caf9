/*
 * Drives a one-to-one video call from the web bridge to the call screen, against the test backend
 * that AppTest provides. The page controller opens WebViewActivity on the home URL, and the screen
 * controller opens VideoDialogActivity from the intent that page started. The test seeds a user
 * and signs in, then starts a call, grants camera and microphone, sends a gift and hangs up. It
 * checks the coin balance and the recorded call end on the backend.
 */
package tech.telbebex.livechat.app

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tech.telbebex.livechat.app.app.AppData
import tech.telbebex.livechat.app.common.WebViewActivity
import tech.telbebex.livechat.app.dialog.VideoDialogActivity

class DialogTest : AppTest() {
    /**
     * A plain lazy value rather than a delegate, so that close can ask isInitialized; the !!
     * requires AppData.appConfig to be set before first access.
     */
    private val page = lazy { Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("url", AppData.appConfig!!.homeUrl)).setup() }
    /**
     * nextStartedActivity consumes the queued intent, so this must be read only after the page has
     * started the call screen.
     */
    private val screen = lazy { Robolectric.buildActivity(VideoDialogActivity::class.java, shadowOf(page.value.get()).nextStartedActivity).setup() }

    /**
     * Closes the call screen before the page, and skips any controller that was never built.
     */
    @After
    fun close() = listOf(screen, page).filter { it.isInitialized() }.forEach { it.value.close() }

    @Test
    fun dialogCallRunsWithBeautyVolumeAGiftAndHangUp() {
        // The user being called; its id goes into the call URL below.
        val liver = backend.addUser("主播", 0, 0)
        signIn()
        page.value.get().qtJs!!.navTo("qutao://call?callType=1&userId=${liver.id}")
        // peekNextStartedActivity leaves the intent queued, so the screen value can still take it.
        await { shadowOf(page.value.get()).peekNextStartedActivity() != null }
        // Granted before the call screen is built, so its setup finds both permissions held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO)
        val a = screen.value.get()
        await { a.viewModel.chatter != null && a.preprocessor!!.ready }
        // Volume reporting is only observable through log lines with this prefix.
        assertTrue(ShadowLog.getLogs().any { it.msg.orEmpty().startsWith("local audio volume") })
        a.binding.btnGift.performClick()
        await { a.giftDialog?.isShowing == true }
        ((a.giftDialog!!.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0).performClick()
        // The gift is charged on the backend, leaving the signed-in user at 99 coins; the dialog
        // is expected to close by then.
        await { backend.coins(user.id) == 99 }
        assertFalse(a.giftDialog!!.isShowing)
        a.binding.btnHangUp.performClick()
        // The activity finishes at once, but the backend records the call end later, so that check
        // awaits.
        assertTrue(a.isFinishing)
        await { backend.calls.single().endTime != null }
    }
}
