/*
 * Holds the single isActive flag read from and written to JSON.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IsPollActive (
    @Json(name = "isActive")
    val isActive: Boolean
)
