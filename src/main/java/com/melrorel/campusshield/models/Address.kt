/*
 * Mutable postal address model; @JsonClass asks Moshi codegen to generate its JSON adapter.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Address (
    var name: String?,
    var addressLn1: String,
    var addressLn2: String?,
    var city: String,
    var state: String,
    var zip: String
)
