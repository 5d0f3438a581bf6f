/*
 * Moshi-mapped map pin whose title, description, coordinates, institution id and marker are all
 * required.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SafetyMapPin(
    val title: String,
    val description: String,
    val lat: Double,
    val lng: Double,
    val institutionId: Int,
    val marker: String
)
