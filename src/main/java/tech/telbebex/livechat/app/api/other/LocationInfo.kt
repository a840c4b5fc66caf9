/*
 * A position with its GPS province, city, address and street.
 */
package tech.telbebex.livechat.app.api.other

class LocationInfo {
    var longitude = 0.0
    var latitude = 0.0
    var provinceOfGPS: String? = null
    var cityOfGPS: String? = null
    var addrStr: String? = null
    var street: String? = null

    /**
     * Street is left out of the text.
     */
    override fun toString() = "LocationInfo($longitude,$latitude,$provinceOfGPS,$cityOfGPS,$addrStr)"
}
