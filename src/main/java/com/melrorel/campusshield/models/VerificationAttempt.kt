/*
 * Holds the result of a verification attempt and an optional guid.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerificationAttempt(val success: Boolean, val guid: String?)
