/*
 * Pairs a category id and name with an optional icon.
 */
package com.melrorel.campusshield.models

data class TipCategory(val id: Int, val name: String, val icon: String?)
