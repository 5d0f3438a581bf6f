/*
 * Holds one safety-polling notification read from JSON; notificationId, name and phone must be
 * present, while coordinates, email and status may be null.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi looks up a generated adapter for this class by the name SafetyPollingResponseJsonAdapter.
 */
@JsonClass(generateAdapter = true)
data class SafetyPollingResponse(
    @Json(name = "notificationId")
    val notificationId: Int,
    @Json(name = "lng")
    val lng: Double?,
    @Json(name = "lat")
    val lat: Double?,
    @Json(name = "name")
    val name: String,
    @Json(name = "email")
    val email: String?,
    @Json(name = "phone")
    val phone: String,
    @Json(name = "status")
    val status: String?
)
