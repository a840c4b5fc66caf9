/*
 * Starts a fresh Baidu location request for a shared Location holder. Any earlier client is
 * stopped first. A new client is set up with GPS on, addresses, bd09ll coordinates and a
 * one-second repeat, and its mode is chosen from which system providers are enabled.
 * BaiduLocationCallback then fills the holder's info.
 */
package app.login

import android.content.Context
import android.location.LocationManager
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import tech.telbebex.livechat.app.api.other.LocationInfo
import tech.telbebex.livechat.app.common.Location

class LocationStarter(private val location: Location) : (List<String>) -> Unit {
    override fun invoke(it: List<String>) {
        // Stopping first keeps two clients from reporting into the same holder.
        location.locationClient?.stop()
        location.locationClient = null

        val activity = location.activity
        val listener = BaiduLocationCallback(location)
        val locationClient = LocationClient(activity.applicationContext)
        val option = LocationClientOption()
        option.openGps = true
        option.setIsNeedAddress(true)
        option.setCoorType("bd09ll")
        //设置发起定位请求的间隔，单位毫秒
        option.setScanSpan(1000)
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Sensor-only mode is used when only GPS is on; otherwise high-accuracy mode is requested.
        if (gps && !network) {
            option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors)
        } else {
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
        }
        locationClient.setLocOption(option)
        locationClient.registerLocationListener(listener)
        location.locationClient = locationClient

        // Resets before start, so a new fix is never mixed with fields left from the last one.
        location.locationInfo = LocationInfo()
        location.locationClient?.start()
    }
}
