/*
 * Registration confirmation payload; every field, including the list of language codes, is
 * non-nullable.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConfirmRegistrationParams(
        val institutionId: Int,
        val isNewAccount: Boolean,
        val deviceId: String,
        val updateByPhone: Boolean,
        val LanguageCodes: List<String>
)
