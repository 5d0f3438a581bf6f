/*
 * Four required, non-null values, serialized under their property names.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RequestVerificationParams(
    val type: String,
    val appName: String,
    val isUpdate: Boolean,
    val requestCount: Int
)
