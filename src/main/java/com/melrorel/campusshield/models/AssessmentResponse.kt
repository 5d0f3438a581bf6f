/*
 * Reports whether an assessment call succeeded, with a message and an id that may be null.
 */
package com.melrorel.campusshield.models

data class AssessmentResponse (
    val success: Boolean,
    val message: String,
    val id: Int?
)
