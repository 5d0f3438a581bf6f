package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * Represents an access point and its location
 */
@JsonClass(generateAdapter = true)
data class AccessPoint(
    val alias: String?,
    val name: String,
    val address: String,
    val bssid: String, //Hex address that is a unique identifier
    val ssid: String?, //User-friendly name
    val lat: Double?,
    val lng: Double?)
