/*
 * Pairs a user id with a contact id, serialized to JSON through Moshi.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoveEmergencyContactParams(
    val userId: Int,
    val contactId: Int
)
