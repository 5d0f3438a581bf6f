/*
 * Carries a single institution id, serialized to JSON through Moshi.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RequestAppParams(val institutionId: Int)
