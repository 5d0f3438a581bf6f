/*
 * Eight required check-in values, serialized under JSON keys identical to these property names.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CheckInParams (
        val BundleId: String,
        val AuthToken: String,
        val PushToken: String,
        val AppVersion: String,
        val OsVersion: String,
        val DeviceName: String,
        val LanguageCodes: List<String>,
        val MobileInstitutionId: Int
)
