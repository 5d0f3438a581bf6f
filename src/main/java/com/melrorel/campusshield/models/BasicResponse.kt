/*
 * Holds a success flag and message that Moshi reads from JSON.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.Json

data class BasicResponse(
    @Json(name = "success")   val success: Boolean = false,
    @Json(name = "message")   val message: String = ""
)
