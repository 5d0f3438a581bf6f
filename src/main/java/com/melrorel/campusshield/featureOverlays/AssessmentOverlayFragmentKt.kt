package com.melrorel.campusshield.featureOverlays

/**
 * Argument bundle keys for the assessment overlay.
 */
private const val IS_VIEWING_BADGE = "viewBadge"
private const val FEATURE_NAME = "featureName"
private const val IS_LOCKED_OUT = "isLockedOut"
