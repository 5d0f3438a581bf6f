/*
 * Holds one status string, read from and written to the JSON key "status".
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CurrentSafetyPollingStatus(
    @Json(name = "status")
    val status: String
)
