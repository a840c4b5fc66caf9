/*
 * Shrinks its window to one pixel and finishes on the matching broadcast. The receiver is
 * registered in onCreate and unregistered in onDestroy, tying it to this activity's life.
 */
package tech.telbebex.livechat.app.keepalive

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import androidx.core.content.ContextCompat

/** a 1-pixel window shown while the screen is off; closes on the "finish" broadcast */
class OnePixelActivity : Activity() {
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Top-left gravity makes the x = 0, y = 0 offsets count from the screen's corner.
        window.setGravity(Gravity.START or Gravity.TOP)
        window.attributes = window.attributes.apply { x = 0; y = 0; width = 1; height = 1 }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
        ContextCompat.registerReceiver(this, receiver, IntentFilter("finish"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }
}
