/*
 * Shows an error screen whose text depends on an intent flag, styled with colors from
 * getPrimaryColor and getEmergencyColor and a logo from getHeaderUrl. The try-again button starts
 * BpbScanner, and the close button returns to MainActivity. Back presses do nothing, so these two
 * buttons are the only ways off the screen.
 */
package com.melrorel.campusshield.bluetooth

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.Base
import com.squareup.picasso.Picasso

/**
 * An activity that displays an error message.
 */
class BpbError: Base() {
    private var isBluetoothInactive: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bpb_error)

        intent.extras?.apply {
            // If extras exist but lack this key, Bluetooth counts as inactive. With no extras at
            // all the field stays false and the layout's default text remains.
            isBluetoothInactive = getBoolean("bluetoothInactive", true)
        }

        if (isBluetoothInactive) {
            val errorText: TextView = findViewById(R.id.errorText)
            errorText.text = getString(R.string.bpb_error_alt)
        }

        val tryAgainButton: Button = findViewById(R.id.buttonTryAgain)
        tryAgainButton.setOnClickListener {
            val intent = Intent(this, BpbScanner::class.java)
            // This activity is not finished here, so it stays on the back stack beneath the
            // scanner.
            startActivity(intent)
        }

        //Style arrangements
        val errorBackground: ConstraintLayout = findViewById(R.id.errorBackground)
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so these
        // getters must return a color string such as "#RRGGBB".
        errorBackground.setBackgroundColor(Color.parseColor(getEmergencyColor()))

        val oopsBackground: ConstraintLayout = findViewById(R.id.oopsBackground)
        oopsBackground.setBackgroundColor(Color.parseColor(getPrimaryColor()))

        val headerBpb: ConstraintLayout = findViewById(R.id.headerBpb)
        headerBpb.setBackgroundColor(Color.parseColor(getPrimaryColor()))

        tryAgainButton.setTextColor(Color.parseColor(getPrimaryColor()))

        // The close button returns to the main screen
        val closeButton: Button = findViewById(R.id.buttonMaybeLater)
        closeButton.setOnClickListener {
            val launcherIntent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP finishes the activities above an existing MainActivity, this screen
            // included, instead of stacking another copy on top.
            launcherIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(launcherIntent)
        }

        // Image Insertion checks
        val headerLogo: ImageView = findViewById(R.id.headerLogo)

        // A null or blank URL skips Picasso, so headerLogo keeps whatever image the layout gives
        // it.
        if (!getHeaderUrl().isNullOrBlank()) {
            Picasso.get().load(getHeaderUrl()).into(headerLogo)
        }
        // End Image Insertion checks
    }

    /**
     * Left empty and without a super call, so a back press neither finishes this screen nor
     * navigates away.
     */
    override fun onBackPressed() {
    }
}
