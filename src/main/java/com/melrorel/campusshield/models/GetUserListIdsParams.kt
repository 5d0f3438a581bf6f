/*
 * Groups an institution id with an email address as JSON-mappable parameters.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GetUserListIdsParams(
    val institutionId: Int,
    val email: String
)
