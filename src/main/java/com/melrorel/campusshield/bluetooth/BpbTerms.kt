/*
 * Puts panic button pairing behind a terms screen: the pairing panel starts hidden and appears
 * only after the checkbox is ticked and Accept is pressed. The header, icons, scroll area, buttons
 * and checkbox are tinted from the primary color. Pairing needs fine location permission. With it,
 * the pair button opens BpbScanner directly; otherwise it requests the permission under code
 * 22220. onRequestPermissionsResult then checks again and either opens the scanner or, when
 * isUserCheckNeverAskAgain holds, offers a dialog linking to the app's settings page.
 */
package com.melrorel.campusshield.bluetooth

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat

import com.melrorel.campusshield.App
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.Base
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.helpers.isUserCheckNeverAskAgain
import com.squareup.picasso.Picasso

class BpbTerms : Base() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bpb_terms)

        // Hide bluetooth pair so users have to accept terms first
        findViewById<ConstraintLayout>(R.id.pairView).visibility = View.GONE

        // A null or blank URL leaves the header logo view unchanged; otherwise Picasso loads the
        // image into the view asynchronously.
        val logo_url = getHeaderUrl()
        if (!logo_url.isNullOrBlank()) {
            val headerImageView = findViewById<ImageView>(R.id.headerLogo)
            Picasso.get().load(getHeaderUrl()).into(headerImageView)
        }

        val primaryColor = Color.parseColor(getPrimaryColor())

        findViewById<ConstraintLayout>(R.id.headerBpb).setBackgroundColor(primaryColor)
        findViewById<TextView>(R.id.termsAlertIcon).setTextColor(primaryColor)
        findViewById<TextView>(R.id.termsImportantInfo).setTextColor(primaryColor)
        findViewById<ScrollView>(R.id.termsScrollView).setBackgroundColor(getOffsetGrey(primaryColor))
        findViewById<Button>(R.id.termsAcceptButton).setBackgroundColor(primaryColor)
        findViewById<Button>(R.id.termsAcceptButton).setTextColor(Color.WHITE)
        findViewById<ConstraintLayout>(R.id.pairView).setBackgroundColor(primaryColor)
        findViewById<Button>(R.id.pairButton).setBackgroundColor(Color.WHITE)
        findViewById<Button>(R.id.pairButton).setTextColor(primaryColor)

        // buttonTintList on a checkbox exists only from API 21, so older devices keep the default
        // checkbox tint.
        if (Build.VERSION.SDK_INT >= 21) {
            findViewById<CheckBox>(R.id.checkBox).buttonTintList =
                ColorStateList.valueOf(primaryColor)
        }

        findViewById<Button>(R.id.termsAcceptButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                acceptTerms()
            }
        })

        findViewById<Button>(R.id.pairButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The permission is checked on every click rather than cached, so a grant made
                // later in system settings takes effect on the next tap; the request code 22220
                // must match the branch in onRequestPermissionsResult.
                if(isPermissionGranted(App.applicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)){
                    val intent = Intent(this@BpbTerms, BpbScanner::class.java)
                    startActivity(intent)
                } else {
                    ActivityCompat.requestPermissions(this@BpbTerms, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 22220)
                }
            }
        })

        // In right-to-left layouts the back button's glyph is swapped for the right-pointing
        // chevron, so it points toward the leading edge.
        if(resources.getBoolean(R.bool.is_right_to_left)) {
            findViewById<Button>(R.id.buttonBack).text = getString(R.string.fa_chevron_right)
        }

        findViewById<Button>(R.id.buttonBack).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    /**
     * An unticked checkbox shows a blocking error dialog and leaves the screen as it is. A ticked
     * one swaps the Accept button for the pairing panel, and the swap is one-way because nothing
     * in this class hides the panel again.
     */
    private fun acceptTerms() {
        if (!findViewById<CheckBox>(R.id.checkBox).isChecked) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)

            builder.setMessage(getString(R.string.bpb_error_accept_terms))
                    .setPositiveButton(getString(R.string.ok), DialogInterface.OnClickListener { _, _ ->
                        // Do nothing explicitly
                    })
            val alert: AlertDialog = builder.create()

            alert.setCancelable(false)
            alert.setCanceledOnTouchOutside(false)
            alert.show()
        } else {
            findViewById<Button>(R.id.termsAcceptButton).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.pairView).visibility = View.VISIBLE
        }

    }

    /**
     * Only code 22220 is handled; any other code does nothing beyond the superclass call.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            22220 -> {
                println("request code: $requestCode")
                val context: Context = this

                // Asks for the current permission state instead of reading grantResults, so the
                // decision matches the same isPermissionGranted check used by the pair button.
                if (isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    context.startActivity(Intent(context, BpbScanner::class.java))
                } else {
                    // When isUserCheckNeverAskAgain returns false nothing is shown, and the next
                    // pair tap requests the permission again.
                    if (isUserCheckNeverAskAgain(this)) {
                        val builder: AlertDialog.Builder = AlertDialog.Builder(context);

                        val alert = builder
                                .setTitle(getString(R.string.bluetooth_location_required_title))
                                .setMessage(getString(R.string.bluetooth_location_required_message))
                                .setPositiveButton(getString(R.string.visit_settings), { _, _ ->
                                    val intent = Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", packageName, null)
                                    )
                                    // The intent targets this app's own details page through the
                                    // package URI, and FLAG_ACTIVITY_NEW_TASK opens the settings
                                    // screen as its own task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(intent)
                                })
                                .setNegativeButton(getString(R.string.dismiss), { _, _ ->
                                    // Do nothing explicitly
                                })
                                .create()

                        // Not cancelable, so the dialog stays until the user picks one of its two
                        // buttons.
                        alert.setCancelable(false)
                        alert.setCanceledOnTouchOutside(false)

                        alert.show()
                    }
                }
            }
        }
    }
}
