/*
 * Holds one institution's chat toggles, branding colors, emergency number, feature flags and
 * contact details as a Moshi-serialized data record.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * Moshi's generated adapter fills any field missing from the JSON with its Kotlin default, so an
 * empty object parses to "Guest Institute" with id 0, and the var fields can still be changed
 * after parsing.
 */
@JsonClass(generateAdapter = true)
data class InstitutionSettings(
    val counselorChat: Boolean = false,
    val emergencyChat: Boolean = false,
    val tipChat: Boolean = false,

    val headerLogo: String? = null,
    val hexColorEmergency: String = "#ff0000",
    val hexColorPrimary: String = "#0000ff",
    val hexColorHeader: String? = null,

    val localEmergencyNumber: String? = "911",
    val colorStyleInverted: Boolean = false,
    val institutionId: Int = 0,
    val institutionName: String = "Guest Institute",
    val emergencySliderEnabled: Boolean = true,
    var isSelectedForRegistration: Boolean =
        false,
    var liveVideoEnabled: Boolean = false,
    var institutionContactName: String? = null,
    var institutionContactNumbers: MutableList<String>? = mutableListOf()

)
