/*
 * Holds the session id sent in a JSON request for a chat room.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GetChatRoomParams(
    val sessionId: String
)
