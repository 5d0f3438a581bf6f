/*
 * Shows the result screen of a panic button test, where the Continue button stays disabled until a
 * local broadcast named "bluetooth-double-click" arrives while the activity is in the foreground.
 * The receiver is registered in onResume and removed in onPause, so broadcasts sent while the
 * screen is paused are not seen. When the broadcast arrives, it enables and tints Continue, plays
 * the panic sound and shows a dialog that only its OK button can close. Continue then opens
 * BpbFailTest, and back presses are swallowed, so Continue is the only way forward.
 */
package com.melrorel.campusshield.bluetooth

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.melrorel.campusshield.App
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.Base
import com.squareup.picasso.Picasso

class BpbSuccessTest : Base() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bpb_success_test)

        findViewById<ConstraintLayout>(R.id.headerBpb)
            .setBackgroundColor(Color.parseColor(getPrimaryColor()))

        findViewById<ConstraintLayout>(R.id.successTestBackground)
            .setBackgroundColor(Color.parseColor(getPrimaryColor()))
        findViewById<Button>(R.id.buttonContinue).setBackgroundColor(Color.WHITE)

        // Disabled at start; only mMessageReceiver turns it back on, so the user cannot continue
        // before the broadcast arrives.
        findViewById<Button>(R.id.buttonContinue).apply {
            isEnabled = false
        }

        // The logo URL falls back to an empty string when the preference is absent, and a blank
        // value skips the Picasso load, leaving the header image view untouched.
        val logo_url = this.getSharedPreferences(
            getString(R.string.preference_file_key),
            Context.MODE_PRIVATE
        ).getString(getString(R.string.institution_logo_url), "")

        if (!logo_url.isNullOrBlank()) {
            val headerImageView = findViewById<ImageView>(R.id.headerLogo)
            Picasso.get().load(logo_url).into(headerImageView)
        }

        // Bind the continue button onClick listener
        findViewById<Button>(R.id.buttonContinue).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@BpbSuccessTest, BpbFailTest::class.java)
                startActivity(intent)
            }
        })
    }

    /**
     * Left empty so the back key cannot leave this screen; the user has to go through Continue.
     */
    override fun onBackPressed() {
        // noop
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver, IntentFilter("bluetooth-double-click"))
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(mMessageReceiver)
    }

    /**
     * Runs on each matching broadcast, so repeated double clicks replay the sound and show another
     * dialog each time.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            findViewById<Button>(R.id.buttonContinue).apply {
                isEnabled = true
            }
            findViewById<Button>(R.id.buttonContinue).setTextColor(
                Color.parseColor(getPrimaryColor())
            )
            App.applicationContext().soundPanic(true, true)
            launchSuccessDialog()

        }
    }

    private fun launchSuccessDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)

        builder.setMessage(getString(R.string.bpb_successful_test_message))
            .setPositiveButton(getString(R.string.ok), DialogInterface.OnClickListener { _, _ ->
                // Do nothing explicitly
            })
        val alert: AlertDialog = builder.create()

        // Together these stop back presses and outside taps from closing the dialog, so only OK
        // dismisses it.
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)

        alert.show()
    }

    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }
}
