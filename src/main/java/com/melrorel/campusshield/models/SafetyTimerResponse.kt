/*
 * Response model whose timerId falls back to 0 when the JSON omits it.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SafetyTimerResponse(
        val sessionId: String,
        val timerId: Int = 0
)
