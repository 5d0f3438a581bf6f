/*
 * Holds six non-null boolean flags; UpdateAccountCheckJsonAdapter rejects any flag that is missing
 * or null.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateAccountCheck(
    val success: Boolean,
    val nameChanged: Boolean,
    val emailChanged: Boolean,
    val phoneChanged: Boolean,
    val verifyEmail: Boolean,
    val verifyPhone: Boolean
)
