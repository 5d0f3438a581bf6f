/*
 * Holds a temperature-claim reply; only success is non-nullable.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClaimTemperatureResponse(
        val success: Boolean,
        val inRange: Boolean?,
        val id: Int?
)
