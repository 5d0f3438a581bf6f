/*
 * Holds one role's assessment settings, support contact, duration limits and question list; every
 * property is non-null with no default, and the annotation enables Moshi JSON mapping.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Assessment(
    val assessmentId: Int,
    val role: String,
    val privacyLevel: String,
    val institutionId: Int,
    val supportText: String,
    val supportPhone: String,
    val validDurationHours: Int,
    val lockoutDurationDays: Int,
    val questions: List<AssessmentQuestion>,
    val requireSelfAssessment: Boolean,
    val requireTemperatureCheck: Boolean
)
