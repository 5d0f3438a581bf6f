/*
 * Wraps a single institution id so it serializes as a one-key JSON object.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InstitutionIdAsParam(
        val InstitutionId: Int
)
