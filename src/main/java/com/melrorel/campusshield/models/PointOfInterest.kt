/*
 * Describes a place for JSON with an optional ID, category, name, address, coordinates, Wi-Fi
 * BSSID, SSID and app name.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PointOfInterest(
    var id: Int?,
    var category: String?,
    var name: String?,
    var address: String?,
    var latitude: Double?,
    var longitude: Double?,
    val bssid: String?,
    val ssid: String?,
    val appName: String?
)
