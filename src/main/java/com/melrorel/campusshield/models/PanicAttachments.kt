/*
 * Links a session ID to attachment IDs, carried as one string under the JSON key AttachmentIds.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PanicAttachments(
    @Json(name = "sessionId") val sessionId: String,
    @Json(name = "AttachmentIds") val attachmentIds:String
)
