/*
 * Data holder for a success flag and an integer institutionId, both required.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(
    generateAdapter = true
)
data class GuestResponse(
    val success: Boolean,
    val institutionId: Int
)
