package com.melrorel.campusshield

val ASSESSMENT_TERMS: String? = null
val RESELLER_TERMS: String? = null
val APP_COLOR_QUICK_CHATS: String? = null
// A run points the app at another backend (the stand-in in stubs/backend) with -Dcampusshield.baseUrl.
val BASE_URL: String = System.getProperty("campusshield.baseUrl") ?: "https://api.campusalert.example"
const val PATH_TO_RESOURCES = "/user_content/resources/"
const val PATH_TO_HEADER_LOGO = "/user_content/logos/"
// The stored address of an institution's header logo: an empty string when there is no logo.
fun headerLogoUrl(headerLogo: String?) = if (headerLogo.isNullOrBlank().not()) "$BASE_URL$PATH_TO_HEADER_LOGO$headerLogo" else ""
const val PATH_TO_PROFILE_PIC = "/user_content/profiles/"
const val PATH_TO_MAP_ICONS = "https://maps.google.com/mapfiles/ms/icons/"
const val PRIMARY_NOTIFICATION_CHANNEL_ID = "primary_notification_channel"
const val PRIORITY_NOTIFICATION_CHANNEL_ID = "priority_notification_channel"
const val APP_STORE_URL = "https://apps.apple.com/us/app/campusalert/id0000000000?ls=1"
const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.example.campusalert"
const val INSTITUTION_TYPE = "organization"
const val APP_NAME = "CampusAlert"
const val PACKAGE_NAME = "com.example.campusalert"
const val RESELLER_NAME = "SafeRelay"
const val INSTITUTION_IDS = "157"
const val IS_WHITE_LABEL = true
const val IGNORE_SERVERSIDE_EMAIL_DOMAINS = true
const val WHITE_LABEL_EMAIL_DOMAINS = ""
const val APP_COLOR_PRIMARY = "#5b2d83"
const val APP_COLOR_EMERGENCY = "#fc6f4b"
const val HIDE_BLUETOOTH = false
const val ACCESS_POINT_SUBMITTING_ENABLED = false
