/*
 * Holds one safety timer for JSON use; id defaults to 0 and can be reassigned, while all other
 * fields are fixed at construction.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SafetyTimer(
    var id: Int = 0,
    val institutionId: Int,
    val userId: Int,
    val fullName: String,
    val phone: String,
    val contactIds: String,
    val duration: Int,
    val latitude: Float,
    val longitude: Float,
    val description: String
)
