/*
 * Pairs a category name with an optional Resource and an integer type.
 */
package com.melrorel.campusshield.models

data class ResourceModel(val categoryName: String, val resource: Resource?, val type: Int)
