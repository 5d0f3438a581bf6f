package com.melrorel.campusshield.models

/**
 * A bus route as the schedule lists it; id is handed on as the "routeId" of its stops.
 */
data class BusRoute(val id: Int, val name: String)
