/*
 * Carries one tip report as plain values: sender contact, user and institution ids, optional
 * coordinates, bssid, message, attachment ids, category, anonymity flag and mobileAuthToken.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true) data class Tip(val fullName: String, val email: String, val phone: String, val userId: Int, val institutionId: Int, val latitude: Double?, val longitude: Double?, val bssid: String, val message: String, val attachmentIds: String, val categoryId: Int, val categoryName: String, val anonymous: Boolean, val mobileAuthToken: String)
