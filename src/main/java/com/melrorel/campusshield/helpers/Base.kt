/*
 * Base activity that, in onCreate, copies the institution colours from AppColors and the stored
 * logo URL into public fields for subclasses. Until super.onCreate has run, the fields hold the
 * app defaults and a null URL, so subclasses should read them only after calling it.
 */
package com.melrorel.campusshield.helpers

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R

abstract class Base : AppCompatActivity() {

    var primaryColor = APP_COLOR_PRIMARY
    var emergencyColor = APP_COLOR_EMERGENCY
    var headerUrl: String? = null

    /**
     * Renamed on the JVM so these functions do not collide with the getters Kotlin generates for
     * the public properties above.
     */
    @JvmName("primaryColorOf")
    fun getPrimaryColor(): String = primaryColor

    @JvmName("emergencyColorOf")
    fun getEmergencyColor(): String = emergencyColor

    @JvmName("headerUrlOf")
    fun getHeaderUrl(): String? = headerUrl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppColors(this).apply {
            primaryColor = getAppColorPrimary()
            emergencyColor = getAppColorEmergency()
        }
        // An absent key yields an empty string here, so after onCreate headerUrl is null only if
        // the stored value itself reads back as null.
        headerUrl = getSharedPreferences(getString(R.string.preference_file_key),
                Context.MODE_PRIVATE).getString(getString(R.string.institution_logo_url), "")
    }
}
