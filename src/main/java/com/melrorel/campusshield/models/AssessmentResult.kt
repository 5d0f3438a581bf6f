/*
 * Holds one assessment record. The Moshi annotation pairs it with a generated JSON adapter, and
 * its nullable properties may be absent from input.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AssessmentResult(
    val id: Int,
    val userId: Int,
    val role: String,
    val created: String,
    val valid: Boolean,
    val updatedBy: String?,
    val updatedTimestamp: String?,
    val notes: String?,
    val passed: Boolean?,
    val tempCheckId: Int?,
    val requireSelfAssessment: Boolean,
    val requireTemperatureCheck: Boolean,
    val privacyLevel: String
)
