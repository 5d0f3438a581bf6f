/*
 * Holds a label, icon and action type string as read-only properties.
 */
package com.melrorel.campusshield.main

class UserAction (label: String, icon: String, actionType: String) {
    val label = label
    val icon = icon
    val actionType = actionType
}
