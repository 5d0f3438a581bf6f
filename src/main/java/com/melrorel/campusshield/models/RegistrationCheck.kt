/*
 * A registration check result with five flags and an institution count; shouldSignIn and
 * matchingInstitutions are mutable.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegistrationCheck(
        val success: Boolean, val newAccount: Boolean, val verifyEmail: Boolean,
        val updateEmail: Boolean, var shouldSignIn: Boolean, var matchingInstitutions: Int
)
