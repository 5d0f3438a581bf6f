package com.melrorel.campusshield.featureOverlays

/**
 * Argument bundle keys for notification overlays. The id, date, title, message and type fields
 * describe a single notification.
 */
private const val NOTIFICATION_ID = "notificationId"
private const val NOTIFICATION_DATE = "date"
private const val NOTIFICATION_TITLE = "title"
private const val NOTIFICATION_MESSAGE = "message"
private const val NOTIFICATION_TYPE = "type"

/**
 * Key for a tip category id.
 */
private const val TIP_CATEGORY_ID = "categoryId"

private const val SAFETY_POLLING = "safetyPolling"
