/*
 * Receives Baidu location fixes for a shared Location holder. A fix that names a city is copied
 * into the holder's locationInfo. The client is then stopped and released, and the info is sent as
 * JSON to the page through the JS bridge. A fix with no city is dropped and the client is left
 * running, so it can still report.
 */
package app.login

import timber.log.Timber

import app.util.JsonUtils
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import tech.telbebex.livechat.app.common.Location

class BaiduLocationCallback(private val location: Location) : BDAbstractLocationListener() {
    override fun onReceiveLocation(bdLocation: BDLocation?) {
        if (bdLocation == null) {
            // 获取失败
            return
        }
        if (bdLocation.city.isNullOrBlank()) {
            // 获取失败
            return
        }

        location.locationInfo.apply {
            longitude = bdLocation.longitude
            latitude = bdLocation.latitude

            provinceOfGPS = bdLocation.province
            cityOfGPS = bdLocation.city

            addrStr = bdLocation.addrStr
            street = bdLocation.street
        }

        // Stopping here ends the repeating one-second requests set by LocationStarter. Nulling the
        // field leaves LocationStarter no stale client to stop.
        location.locationClient?.stop()
        location.locationClient = null

        val jsBridge = location.jsBridge
        val json = JsonUtils.toJson(location.locationInfo)
        // 仅在页面注册了回调时才把定位结果传给页面
        if (jsBridge.locationCallback.isNotEmpty()) {
            jsBridge.evaluateJs(jsBridge.locationCallback, json)
        }
        Timber.d("定位完成 locationInfo:${location.locationInfo}")
    }
}
