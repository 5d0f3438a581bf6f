/*
 * Data holder for a contact name and a list of number strings, both required.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(
    generateAdapter = true
)
data class InstitutionContact(
    val ContactName: String,
    val ContactNumbers: List<String>
)
