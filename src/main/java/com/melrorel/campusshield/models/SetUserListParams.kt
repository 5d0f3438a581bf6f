/*
 * Request parameters; listIds is carried as a single string, not a list.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SetUserListParams(
        val institutionId: Int,
        val email: String,
        val listIds: String
)
