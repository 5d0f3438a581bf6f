/*
 * Represents one user notification, read and written as JSON through Moshi; only id, categoryId
 * and icon accept null, so every other field must carry a value.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)

data class UserNotification (
    val message: String,
    val notificationType: String,
    val notificationId: Int,
    val title: String,
    val id: Int?,
    val categoryId: Int?,
    val icon: String?,
    val date: String,
    val safetyPolling: Boolean,
    val viewed: Boolean,

    ){

}
