package com.melrorel.campusshield.featureOverlays

/**
 * Private top-level, so it does not clash with the same name in ResourceOverlayFragment.kt.
 */
private const val RESOURCE_TITLE = "resourceTitle"
