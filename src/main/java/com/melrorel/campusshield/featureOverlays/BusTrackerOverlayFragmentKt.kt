package com.melrorel.campusshield.featureOverlays

/**
 * Argument bundle key for the bus tracker map title.
 */
private const val MAP_TITLE = "mapTitle"
