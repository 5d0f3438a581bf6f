/*
 * Shows a notice screen themed with primaryColor, with the header logo loaded from headerUrl when
 * one is set.
 */
package com.melrorel.campusshield.bluetooth

import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.Base
import com.squareup.picasso.Picasso

class BpbNoButton : Base() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bpb_no_button)

        if (!this.headerUrl.isNullOrBlank()) {
            Picasso.get().load(headerUrl).into(findViewById<ImageView>(R.id.headerLogo))
        }

        // Color.parseColor throws if primaryColor is not a valid colour string, so a bad theme
        // value fails here before the buttons are wired.
        findViewById<ConstraintLayout>(R.id.headerBpb).setBackgroundColor(Color.parseColor(primaryColor))
        findViewById<ConstraintLayout>(R.id.noButtonBackground).setBackgroundColor(Color.parseColor(primaryColor))

        // Both the back button and the got-it button just finish this activity, returning to
        // whichever screen started it.
        findViewById<Button>(R.id.buttonBack).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.gotItButton).setTextColor(Color.parseColor(primaryColor))
        findViewById<Button>(R.id.gotItButton).setOnClickListener {
            finish()
        }
    }
}
