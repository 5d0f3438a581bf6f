package com.melrorel.campusshield.featureOverlays

/**
 * Argument bundle keys, private to this file.
 */
private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"
