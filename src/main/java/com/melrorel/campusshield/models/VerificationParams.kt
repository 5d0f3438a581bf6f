/*
 * Holds the app, device and token details sent for verification. Moshi serializes it through a
 * JsonAdapter selected by the annotation. Only userId, authToken, lastActivityLocation and
 * pushToken may be null.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerificationParams(
    val type: String,
    val token: String,
    val signIn: Boolean,
    val appName: String,
    val appVersion: String,
    val userId: Int?,
    val osName: String,
    val osVersion: String,
    val deviceName: String,
    val authToken: String?,
    val lastActivityLocation: String?,
    val pushToken: String?,
    val deviceId: String,
    val bundleId: String,
    val skipDualVerification: Boolean
)
