/*
 * Shows a running safety timer and ends it either by the user's PIN or by a panic signal. It reads
 * duration, description and contact ids from its launch intent, starts SafetyTimerService with
 * them unless a timer is already active, and then displays the remaining time it receives through
 * local broadcasts. A correct PIN from the PIN fragment, passed in through submitPin, and a
 * "panic-from-slider" broadcast both call stopTimer, which stops the service and finishes the
 * screen; the panic path also sets a shared flag and opens EmergencyActivity. Both receivers are
 * registered in onResume and unregistered in onPause, so the countdown label and panic handling
 * only act while the screen is in the foreground.
 */
package com.melrorel.campusshield.features

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.App
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.services.SafetyTimerService

import timber.log.Timber

/**
 * Implements the PIN fragment's listener so that entered PINs come back to this activity through
 * submitPin.
 */
class SafetyTimerActivity : AppCompatActivity(), PinFragment.OnFragmentInteractionListener {
    /**
     * Defaults used when the launch intent has no extras; whatever these hold is forwarded
     * unchanged to the service, and the setup screen sends the duration as minutes.
     */
    var duration = 20
    var description = "Setting a Timer"
    var contactIds = ""
    private lateinit var pinFragment: PinFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.tag("SafetyTimer")
        setContentView(R.layout.activity_safety_timer)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val sp = this.getSharedPreferences(
        getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // The institution settings decide below whether the panic slider is shown.
        val inst = Store().deserializeInstitutionSettings(sp.getString(getString(R.string.institution_settings), ""))

        val appColors = AppColors(this)
        val accentColor = appColors.getAppColorEmergency()
        val backgroundColor = appColors.getAppColorPrimary()

        val backgroundView = findViewById<FrameLayout>(R.id.timerBackground)
        backgroundView.setBackgroundColor(Color.parseColor(backgroundColor))

        val extras = intent.extras
        if (extras != null) {
            // getInt yields 0 when the key is absent, so an intent that has extras but no
            // "duration" replaces the default of 20 with 0.
            duration = extras.getInt("duration")
            description = extras.getString("description") ?: description
            contactIds = extras.getString("contactIds") ?: contactIds
        }

        pinFragment = PinFragment.newInstance(4,
            backgroundColor,
            "#ffffff")
        val panicSlider = findViewById<View>(R.id.safetyTimerPanicSlider)
        // The PIN pad is always placed; the panic slider is added in the same transaction only
        // when the institution enables it, and otherwise its container is set to GONE so it takes
        // no space.
        supportFragmentManager.beginTransaction()
            .replace(R.id.safetyTimerPin, pinFragment).apply {
                if(inst.emergencySliderEnabled) {
                    panicSlider.visibility = View.VISIBLE
                    this.replace(R.id.safetyTimerPanicSlider, PanicSliderFragment.newInstance(false,
                        accentColor,
                        backgroundColor)
                    )
                }
                else{
                    panicSlider.visibility = View.GONE
                }
            }.commit()

        // start the timer service with duration, description and contacts unless a timer is already running
        val safetyTimerIntent = Intent(this, SafetyTimerService::class.java)
        safetyTimerIntent.putExtra("duration", duration)
        safetyTimerIntent.putExtra("description", description)
        safetyTimerIntent.putExtra("contactIds", contactIds)
        // Both checks keep a reopened screen from starting a second run while a timer is already
        // counting down.
        if(!App.applicationContext().activeSafetyTimer &&
        !SafetyTimerService.getInstance().isTimerActive) {
            // From Android O a service that must keep running has to be started with
            // startForegroundService, which obliges it to call startForeground shortly after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(safetyTimerIntent)
            } else {
                this.startService(safetyTimerIntent)
            }
        }
    }
    override fun onBackPressed() {
        // Suppress system back button using this method.
        // The system calls this method for you when the user selects the Back button.
        // By implementing it and not calling the super class, you effectively disable the Back button.
    }

    override fun onResume() {
        super.onResume()
        // Resets the label until the first "seconds-remaining" broadcast arrives.
        findViewById<TextView>(R.id.time).text = "00:00:00"
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMessageReceiverSeconds, IntentFilter("seconds-remaining")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMessageReceiverPanic, IntentFilter("panic-from-slider")
        )

    }

    override fun onPause(){
        super.onPause();

        //// unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverSeconds)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverPanic)
    }

    private val mMessageReceiverSeconds = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Get extra data included in the Intent
            val seconds = intent.getIntExtra("seconds", 0)
            Timber.d("Seconds Remaining: " + seconds)
            // Splits the seconds into hours, minutes and seconds, each padded to two digits; for
            // example 3725 gives 3725 / 3600 = 1, 125 / 60 = 2 and 3725 % 60 = 5, shown as
            // "01:02:05".
            val secondsRemaining = listOf((seconds / 3600), (seconds % 3600) / 60, (seconds % 60)).map {
               it.toString().padStart(2, '0') }.joinToString(separator = ":")
            findViewById<TextView>(R.id.time).text = secondsRemaining
            }
    }

    private val mMessageReceiverPanic = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Sets the shared panic flag before stopping the service, then opens the emergency
            // screen.
            App.applicationContext().cancelByPanic = true
            stopTimer()
            val emergencyIntent = Intent(context, EmergencyActivity::class.java)
            startActivity(emergencyIntent)
            }
    }

    override fun submitPin(pin: String) {
        val sp = this.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // A match ends the timer; a mismatch clears the pad and shows an error so the user can
        // enter the PIN again.
        if(sp.getString(getString(R.string.secure_pin), "") == pin) {
            stopTimer()
        }
        else {
            pinFragment.clearPin()
            showSnackBar(getString(R.string.error_unmatched_pin))
        }
    }


    private fun stopTimer() {
        stopService(Intent(this, SafetyTimerService::class.java))
        finish()
    }


    private fun showSnackBar(string: String?) {
        // The non-null assertion throws if string is null; both callers pass getString results.
        Snackbar.make(findViewById(R.id.timerBackground),
            string!!, Snackbar.LENGTH_LONG)
            .setAction("Action", null).show()
    }
}
