/*
 * Records one pass or fail outcome, tagged with its institution, role, date and UTC offset, for
 * Moshi JSON mapping.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnonymousAssessmentResult(
    val institutionId: Int,
    val role: String,
    val passed: Boolean,
    val date: String,
    val utcOffsetSeconds: Int
)
