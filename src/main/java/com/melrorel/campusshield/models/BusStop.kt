package com.melrorel.campusshield.models

/**
 * A stop on a route; pickupTime holds the stop's times as the server sends them.
 */
data class BusStop(val locationName: String, val locationInfo: String?, val pickupTime: String?)
