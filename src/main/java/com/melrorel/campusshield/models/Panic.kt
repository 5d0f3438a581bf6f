/*
 * Holds a panic report as a Moshi JSON model: institution and activation type are required
 * integers, while location, Wi-Fi BSSID, contact, device and credential fields may each be null.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Panic(
    @Json(name = "institutionId") val institutionId: Int,
    @Json(name = "lng") val lng: Double?,
    @Json(name = "lat") val lat: Double?,
    @Json(name = "bssid") val bssid: String?,
    @Json(name = "fullName") val fullName: String?,
    @Json(name = "email") val email: String?,
    @Json(name = "phone") val phone: String?,
    @Json(name = "udid") val udid: String?,
    @Json(name = "securePin") val securePin: String?,
    @Json(name = "mobileAuthToken") val mobileAuthToken: String?,
    @Json(name = "activationType") val activationType: Int
)
