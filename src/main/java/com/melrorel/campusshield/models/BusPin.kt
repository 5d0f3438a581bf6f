/*
 * Map pin with a name, coordinates and creation text, for Moshi.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BusPin(
    val name: String,
    val lat: Double,
    val lng: Double,
    val created: String,
)
