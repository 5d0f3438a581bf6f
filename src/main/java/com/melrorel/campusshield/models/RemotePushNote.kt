package com.melrorel.campusshield.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

//A serializable model for a push notification received as JSON, converted into an internal
//object type to be used inside the program.
@JsonClass(generateAdapter = true)
data class RemotePushNote(
    @Json(name = "id") val id: Int,
    @Json(name = "notificationId") val notificationId: Int,
    @Json(name = "title") val title: String,
    @Json(name = "message") val message: String,
    @Json(name = "type") val type: String,
    @Json(name = "date") val date: String,
    @Json(name = "sessionId") val sessionId: String?,
    @Json(name = "polygons") val polygons: String?,
    @Json(name = "catId") val categoryId: Int?,
    @Json(name = "overridePolygons") val overridePolygons: Boolean,
    @Json(name = "safetyPolling") val safetyPolling: Boolean
)
