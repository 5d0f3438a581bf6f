/*
 * Request body that pairs an institution id with a latitude/longitude position, each a required
 * non-null JSON field.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeofenceChecker(
    @Json(name = "institutionId")
    val institutionId: Int,
    @Json(name = "latitude")
    val latitude: Float,
    @Json(name = "longitude")
    val longitude: Float
)
