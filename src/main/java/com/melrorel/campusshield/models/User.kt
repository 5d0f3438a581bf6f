/*
 * Holds one user's record for Moshi JSON conversion; name, email and phone must be non-null, while
 * id, institutionId, token, PIN and photo may be null.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)

data class User(
    val id: Int?,
    val firstName: String,
    val lastName: String,
    val email: String,
    val phone: String,
    val institutionId: Int?,
    val mobileAuthToken: String?,
    val securePin: String?,
    val userPhoto: String?
)
