/*
 * Moshi model of a tracking record: non-null sessionId, type and email, plus nullable coordinates,
 * bssid and address that the JSON may omit or set to null.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Tracker(
    @Json(name = "sessionId")
    val sessionId: String,
    @Json(name = "lng")
    val lng: Double?,
    @Json(name = "lat")
    val lat: Double?,
    @Json(name = "bssid")
    val bssid: String?,
    @Json(name = "type")
    val type: String,
    @Json(name = "email")
    val email: String,
    @Json(name = "address")
    val address: String?
)
