/*
 * An upload result with a required success flag and an optional path.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProfilePicUploadResponse(val success: Boolean, val profilePath: String?)
