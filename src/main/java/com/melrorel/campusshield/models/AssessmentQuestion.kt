/*
 * Holds one assessment question, with flags telling whether a yes answer or a no answer passes.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * Moshi uses a generated adapter for this class rather than reflection.
 */
@JsonClass(generateAdapter = true)
data class AssessmentQuestion (val saQuestionId: Int,
                               val index: Int,
                               val assessmentId: Int,
                               val question: String,
                               val passOnYes: Boolean,
                               val passOnNo: Boolean)
