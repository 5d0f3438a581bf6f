/*
 * Shows one bus stop's name, pickup information and pickup times, all read as strings from the
 * launching intent's extras. They appear under the same colored header and back control that the
 * route list uses. onCreate reads the extras once and writes them straight into TextViews.
 * onResume reloads the institution logo from shared preferences each time the screen is shown.
 */
package com.melrorel.campusshield.features

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.AppColors
import com.squareup.picasso.Picasso

class BusTrackerStopDetailActivity : AppCompatActivity() {
    private var featureLabel = "Bus Tracker"
    /**
     * The empty defaults mean a missing extra shows a blank field instead of failing.
     */
    private var locationName = ""
    private var locationInfo = ""
    private var stopTimes = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bus_tracker_stop_detail)

        intent.extras?.let { bundle ->
            featureLabel = bundle.getString("featureLabel") ?: featureLabel
            locationName = bundle.getString("locationName") ?: locationName
            locationInfo = bundle.getString("locationInfo") ?: locationInfo
            // stopTimes arrives as an array-style string. For example, ["8:00","9:15"] loses its
            // brackets and quotes to become 8:00,9:15, and the comma spacing then turns it into
            // "8:00, 9:15".
            stopTimes = bundle.getString("stopTimes") ?: stopTimes
        }

        findViewById<TextView>(R.id.stopName).text = locationName
        findViewById<TextView>(R.id.pickupInfo).text = locationInfo
        // Strip brackets and quotes from the array-style list and space out the entries
        findViewById<TextView>(R.id.pickupTimes).text = 
            stopTimes.replace("""[\]\[\"]""".toRegex(), "").replace(",", ", ")

        val helper = AppColors(this)
        val primaryColor = helper.appColorPrimary
        findViewById<TextView>(R.id.busTrackerLabel).text = featureLabel
        // Color.parseColor throws IllegalArgumentException if the primary color is not a color
        // string it recognizes.
        findViewById<ConstraintLayout>(R.id.headerBusTracker)
            .setBackgroundColor(Color.parseColor(primaryColor))

        // Right-to-left layouts swap the back glyph so it points in the reading direction.
        if (resources.getBoolean(R.bool.is_right_to_left)) {
            val backToTracker = findViewById<TextView>(R.id.backToTracker)
            backToTracker.text = getString(R.string.fa_chevron_right)
        }

        // finish closes this screen and returns to whichever activity launched it.
        findViewById<TextView>(R.id.backToTracker).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        val sharedPref = getSharedPreferences(
            getString(R.string.preference_file_key), 
            Context.MODE_PRIVATE
        )
        // A blank or missing logo URL skips Picasso, leaving the header image as the layout
        // defines it.
        val institutionLogoUrl = sharedPref.getString(getString(R.string.institution_logo_url), "")
        if (!institutionLogoUrl.isNullOrBlank()) {
            Picasso.get().load(institutionLogoUrl).into(findViewById<ImageView>(R.id.headerLogo))
        }
    }
}
