/*
 * Lifecycle observer that holds a KeepAliveReceiver for an activity and unregisters it from that
 * activity when the activity is destroyed.
 */
package tech.telbebex.livechat.app.common

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.keepalive.KeepAliveReceiver

internal class KeepAlive(val context: AppCompatActivity) : LifecycleObserver {
    val receiver: KeepAliveReceiver

    init {
        receiver = KeepAliveReceiver()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // unregisterReceiver throws IllegalArgumentException if this receiver was never registered
        // with the activity.
        context.unregisterReceiver(receiver)
    }
}
