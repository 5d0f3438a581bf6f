/*
 * Wraps the listIds string taken from a JSON response.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ListIdResponse (
    val listIds: String)
