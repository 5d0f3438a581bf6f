package com.melrorel.campusshield.accessories

/**
 * Keys into the fragment's arguments Bundle; the two color keys share their names with those in
 * PinFragment.
 */
private const val ARG_IS_TUTORIAL = "isTutorial"
private const val EMERGENCY_COLOR = "emergencyColor"
private const val BACKGROUND_COLOR = "backgroundColor"
