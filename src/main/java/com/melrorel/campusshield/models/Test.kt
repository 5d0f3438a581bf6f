/*
 * Two-string model whose @field:Json names match its property names exactly.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.Json

data class Test (
        @field:Json(name = "id") val id: String,
        @field:Json(name = "name") val name: String
)
