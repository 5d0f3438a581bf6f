/*
 * Holds a feature entry: required feature, label and index, optional icon, url and phone, and a
 * mutable invertedTileColor flag.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(
    generateAdapter = true
)
data class InstitutionFeatures(
    val feature: String,
    val label: String,
    val icon: String? = null,
    val index: Int,
    val url: String? = null,
    val phone: String? = null,
    var invertedTileColor: Boolean = false,
)
