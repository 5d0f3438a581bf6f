/*
 * Shows directions after a failed attempt, filling in the institution's local emergency number
 * read from shared preferences. It also lets the user play the failure sound in test mode. The
 * done button starts disabled and is enabled and recolored only after the sound button is pressed,
 * and it then returns to MainActivity with the activities above it cleared. Back presses are
 * ignored, so done is the only way out.
 */
package com.melrorel.campusshield.bluetooth

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.melrorel.campusshield.App
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.Base
import com.squareup.picasso.Picasso

/**
 * An activity shown after a failed attempt; lets the user play the panic sound
 * before returning to the main screen.
 */
class BpbFailTest : Base() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bpb_fail_test)

        val sharedPref: SharedPreferences? = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        // With no stored settings, the empty-string default is passed to
        // deserializeInstitutionSettings, or null if sharedPref is null. Its result is read
        // without a null check below.
        val institutionJSON: String? = sharedPref?.getString(getString(R.string.institution_settings), "")
        val institutionSettings = Store().deserializeInstitutionSettings(institutionJSON)
        val headerBpb: ConstraintLayout = findViewById(R.id.headerBpb)
        headerBpb.setBackgroundColor(Color.parseColor(getPrimaryColor()))

        val messageUpdate: TextView = findViewById(R.id.emergencyText)
        // A null localEmergencyNumber falls back to "9-1-1" as the format argument of the
        // directions string.
        messageUpdate?.text = getString(
                R.string.bpb_directions_for_failed_attempt,
                institutionSettings.localEmergencyNumber ?: "9-1-1"
        )

        // This looks up the same emergencyText view again, this time to color it.
        val emergencyTextColor: TextView = findViewById(R.id.emergencyText)
        emergencyTextColor.setTextColor(Color.parseColor(getEmergencyColor()))
        val buttonPlaySound: Button = findViewById(R.id.buttonPlaySound)
        buttonPlaySound.setBackgroundColor(Color.parseColor(getPrimaryColor()))
        buttonPlaySound.setTextColor(Color.WHITE)
        buttonPlaySound.setOnClickListener(View.OnClickListener {
            // Plays the failure sound in test mode.
            App.applicationContext().soundPanic(isSuccess = false, isTesting = true)

            // This runs on every press. Later presses call soundPanic again and leave done
            // enabled.
            val buttonDone: Button = findViewById(R.id.buttonDone)
            buttonDone.setEnabled(true)
            val buttonDoneText: TextView = findViewById(R.id.buttonDone)
            buttonDoneText.setTextColor(Color.parseColor(getPrimaryColor()))
        })
        val buttonDone: Button = findViewById(R.id.buttonDone)
        // Done is disabled until the sound button has been pressed at least once. If the activity
        // is recreated, onCreate disables it again.
        buttonDone.setEnabled(false)
        val done: Button = findViewById(R.id.buttonDone)
        done.setOnClickListener(View.OnClickListener {
            val launcherIntent = Intent(this, MainActivity::class.java)
            launcherIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(launcherIntent)
        })
        val headerLogo: ImageView = findViewById(R.id.headerLogo)
        if (!getHeaderUrl().isNullOrBlank()) {
            Picasso.get().load(getHeaderUrl()).into(headerLogo)
        }
    }

    /**
     * The body is empty and does not call super, so a back press does nothing here.
     */
    override fun onBackPressed() {
    }
}
