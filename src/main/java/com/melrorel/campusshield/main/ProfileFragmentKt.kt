package com.melrorel.campusshield.main

/**
 * These keys repeat MoreFragment's; because both are private to their own file, they don't clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
