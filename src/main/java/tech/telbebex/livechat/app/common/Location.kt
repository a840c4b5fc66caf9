/*
 * Lifecycle observer that pairs an activity and JsBridge with a Baidu LocationClient and the
 * latest LocationInfo, and stops and drops the client when the activity is destroyed.
 */
package tech.telbebex.livechat.app.common

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.baidu.location.LocationClient
import app.jsbridge.JsBridge
import tech.telbebex.livechat.app.api.other.LocationInfo

class Location(
    val activity: AppCompatActivity,
    val jsBridge: JsBridge
) : LifecycleObserver {
    var locationClient: LocationClient? = null
    var locationInfo: LocationInfo = LocationInfo()

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        locationClient?.stop()
        // After this, later safe calls on locationClient do nothing until a new client is
        // assigned.
        locationClient = null
    }
}
