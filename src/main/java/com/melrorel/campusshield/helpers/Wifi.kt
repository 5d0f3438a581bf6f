package com.melrorel.campusshield.helpers

import android.content.Context
import android.net.wifi.WifiManager

/**
 * The Wi-Fi access point the device is connected to, as WifiManager reports it. Both values are
 * null when there is no connection info.
 */
class Wifi(context: Context) {

    /**
     * The application context is used, so holding a Wifi does not keep an activity alive.
     */
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * User-friendly network name; WifiManager wraps a UTF-8 name in double quotes, which are
     * dropped here.
     */
    val ssid: String?
        get() = wifiManager.connectionInfo?.ssid?.removeSurrounding("\"")

    /**
     * Hardware address of the access point, the hex identifier sent with panics, trackers and tips.
     */
    fun getBssid(): String? {
        // This is null when WifiManager has no connection info.
        return wifiManager.connectionInfo?.bssid
    }
}
