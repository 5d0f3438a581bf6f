/*
 * Wraps the single integer sendNoteId read from a JSON object.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MassNoteReceipt(
    val sendNoteId: Int
)
