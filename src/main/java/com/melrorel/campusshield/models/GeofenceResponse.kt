/*
 * Carries the boolean success flag from a geofence JSON reply.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeofenceResponse(
    val success: Boolean
)
