package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * One chat message; sessionId is filled in once the first tip response names the session.
 */
@JsonClass(generateAdapter = true)
data class Chat(
    val message: String,
    val user_type: String,
    val mobileUserId: Int,
    val created: String?,
    var sessionId: String,
    val type: String
)
