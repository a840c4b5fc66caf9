// Stand-in for the Baidu location SDK (not served): reads Android's LocationManager (GPS alone in sensor mode) and Geocoder on the main looper.
package com.baidu.location

import android.content.Context
import android.location.Geocoder
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

class BDLocation(
    val longitude: Double, val latitude: Double,
    val province: String?, val city: String?, val street: String?, val addrStr: String?
)

abstract class BDAbstractLocationListener {
    abstract fun onReceiveLocation(bdLocation: BDLocation?)
}

class LocationClientOption {
    enum class LocationMode { Hight_Accuracy, Device_Sensors, Battery_Saving }

    var openGps = false
    internal var needAddress = false
    internal var span = 0
    internal var mode = LocationMode.Hight_Accuracy
    fun setIsNeedAddress(need: Boolean) { needAddress = need }
    /**
     * Ignored in this stub, so coordinates stay as Android's LocationManager reports them, unlike
     * Baidu's client, which converts results into the requested coordinate type.
     */
    fun setCoorType(type: String) {}
    fun setScanSpan(ms: Int) { span = ms }
    fun setLocationMode(mode: LocationMode) { this.mode = mode }
}

class LocationClient(context: Context) {
    private val ctx = context.applicationContext ?: context
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<BDAbstractLocationListener>()
    private var option = LocationClientOption()
    private var started = false
    private val tick = object : Runnable {
        override fun run() {
            if (!started) return
            fix()?.let { l -> listeners.toList().forEach { it.onReceiveLocation(l) } }
            // Any positive span repeats the fix here, whereas Baidu's client treats a span under
            // 1000 ms as a single request.
            if (started && option.span > 0) handler.postDelayed(this, option.span.toLong())
        }
    }

    fun setLocOption(option: LocationClientOption) { this.option = option }
    fun registerLocationListener(listener: BDAbstractLocationListener) { listeners += listener }
    fun start() { if (!started) { started = true; handler.post(tick) } }
    fun stop() { started = false; handler.removeCallbacks(tick) }

    @Suppress("DEPRECATION")
    private fun fix(): BDLocation? {
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
        val loc = lm.getProviders(true).filter { if (option.mode == LocationClientOption.LocationMode.Device_Sensors) it == LocationManager.GPS_PROVIDER
            else option.openGps || it != LocationManager.GPS_PROVIDER }
            .mapNotNull { try { lm.getLastKnownLocation(it) } catch (e: SecurityException) { null } }
            .maxByOrNull { it.time } ?: return null
        val a = if (!option.needAddress) null else
            try { Geocoder(ctx).getFromLocation(loc.latitude, loc.longitude, 1)?.firstOrNull() } catch (e: Exception) { null }
        return BDLocation(loc.longitude, loc.latitude, a?.adminArea, a?.locality, a?.thoroughfare, a?.getAddressLine(0))
    }
}
