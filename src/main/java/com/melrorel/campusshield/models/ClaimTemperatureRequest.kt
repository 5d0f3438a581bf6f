/*
 * Three required values Moshi serializes using property names as JSON keys.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClaimTemperatureRequest (val code: String, val assessmentId: Int, val privacyLevel: String)
