/*
 * Holds one MassNote record for Moshi; every field except subject is non-null.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MassNote(
    val sendNotificationId: Int,
    val sendAttemptId: String,
    val subject: String?,
    val body: String,
    val safetyPolling: Boolean,
    val createdAt: String
)
