/*
 * Moshi-mapped contact whose name and phone are required; email and both ids are optional, and
 * only hasBeenChecked is mutable, defaulting to false.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SafetyContact(
    val contactFullName: String,
    val contactPhone: String,
    val contactEmail: String? = null,
    val userId: Int? = null,
    val id: Int? = null,
    var hasBeenChecked: Boolean = false
)
