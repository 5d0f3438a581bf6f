/*
 * Loads the institution settings saved as text in the app's shared preferences, deserializes them
 * through Store, and exposes their primary and emergency hex colours. Both colours start as the
 * app defaults, and the init block replaces them with whatever the deserialized settings hold, so
 * every read after construction returns the stored values.
 */
package com.melrorel.campusshield.helpers

import android.content.Context
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.models.InstitutionSettings

class AppColors(context : Context) {

    private var primaryColor = APP_COLOR_PRIMARY
    private var emergencyColor = APP_COLOR_EMERGENCY
    private lateinit var institutionSettings : InstitutionSettings

    init {
        val settingsPrefs = context.getSharedPreferences(context.getString(com.melrorel.campusshield.R.string.preference_file_key), Context.MODE_PRIVATE).getString(context.getString(com.melrorel.campusshield.R.string.institution_settings), "")
        institutionSettings = Store().deserializeInstitutionSettings(settingsPrefs)
        institutionSettings.hexColorPrimary.let {
            primaryColor = it
        }
        institutionSettings.hexColorEmergency.let {
            emergencyColor = it
        }
    }

    val appColorPrimary: String
        @JvmName("appColorPrimary") get() = primaryColor

    val appColorEmergency: String
        @JvmName("appColorEmergency") get() = emergencyColor

    fun getAppColorPrimary() : String {
        return primaryColor
    }

    fun getAppColorEmergency() : String {
        return emergencyColor
    }
}
