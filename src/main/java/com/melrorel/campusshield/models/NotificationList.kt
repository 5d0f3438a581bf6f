/*
 * Names a list by id and name; hasBeenJoined is mutable and defaults to false.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NotificationList(
    val id: Int,
    val name: String,
    var hasBeenJoined: Boolean = false
)
