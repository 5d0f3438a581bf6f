/*
 * A form screen where the user describes the place an access point belongs to (a name, details and
 * an address) and submits it as a point of interest. onCreate reads the BSSID, coordinates, type
 * and a JSON address from the intent, then adjusts the hints to suit the type and prefills the
 * address. It also tints the views and wires up the save and exit buttons. Saving validates the
 * form and geocodes the typed address off the main thread, which may refine the coordinates and
 * address text. It then posts the point of interest and ends in goHome's result dialog, which
 * leads back to MainActivity.
 */
package com.melrorel.campusshield.accesspoints

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.Base
import com.melrorel.campusshield.helpers.Wifi
import com.melrorel.campusshield.models.Address
import com.melrorel.campusshield.models.PointOfInterest
import com.squareup.moshi.Moshi
import com.squareup.picasso.Picasso

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class APLocationsActivity : Base() {

    /**
     * When this is null, saving skips the confirmation dialog and sends no BSSID or SSID.
     */
    var bssid: String? = null
    /**
     * Starts from the intent extra, or 0.0 when the extra is missing. The submit coroutine
     * overwrites it when the geocoder returns a single match that has coordinates.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    /**
     * "business" and "residence" change the form's hints, and any other value keeps the layout
     * defaults. The value is sent as the point of interest's type.
     */
    private var apType: String = "other"
    /**
     * Used only to prefill the address fields. It stays null when no jsonAddress extra is present.
     */
    private var address: Address? = null
    val apiService = MelroRelApiService.melroRelApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aplocations)

        // Get extras from intent
        intent?.extras?.let { bundle ->
            bssid = bundle.getString("bssid")
            latitude = bundle.getDouble("latitude")
            longitude = bundle.getDouble("longitude")
            apType = bundle.getString("type") ?: "other"

            // A missing jsonAddress leaves address null, so populateFields leaves every address
            // field empty.
            bundle.getString("jsonAddress")?.let { json ->
                val moshi = Moshi.Builder().build()
                val adapter = moshi.adapter(Address::class.java)
                address = json?.let { adapter.fromJson(it) }
            }
        }

        // Format fields to contain appropriate hint text
        if (apType == "business") {
            findViewById<EditText>(R.id.locationName).setHint(getString(R.string.ap_hint_location_alt))
            findViewById<TextView>(R.id.locationNameLabel).text = getString(R.string.ap_hint_location_alt)
            findViewById<EditText>(R.id.locationDetails).setHint(getString(R.string.ap_hint_extra_alt1))
            findViewById<TextView>(R.id.locationDetailsLabel).text = getString(R.string.ap_hint_extra_alt1)
        } else if (apType == "residence") {
            findViewById<EditText>(R.id.locationDetails).setHint(getString(R.string.ap_hint_extra_alt2))
            findViewById<TextView>(R.id.locationDetailsLabel).text = getString(R.string.ap_hint_extra_alt2)
        }

        // Must run after the extras are parsed, because it reads address.
        populateFields()

        // primaryColor must be a string that Color.parseColor accepts, such as "#RRGGBB".
        // Otherwise parseColor throws and onCreate fails.
        val colorPrimary = Color.parseColor(primaryColor)
        findViewById<EditText>(R.id.locationName).setTextColor(colorPrimary)
        findViewById<EditText>(R.id.locationDetails).setTextColor(colorPrimary)
        findViewById<EditText>(R.id.addressLn1).setTextColor(colorPrimary)
        findViewById<EditText>(R.id.addressLn2).setTextColor(colorPrimary)
        findViewById<EditText>(R.id.city).setTextColor(colorPrimary)
        findViewById<EditText>(R.id.state).setTextColor(colorPrimary)
        findViewById<EditText>(R.id.zip).setTextColor(colorPrimary)

        // Background tint lists need API 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<EditText>(R.id.locationName).backgroundTintList = ColorStateList.valueOf(colorPrimary)
            findViewById<EditText>(R.id.locationDetails).backgroundTintList = ColorStateList.valueOf(colorPrimary)
            findViewById<EditText>(R.id.addressLn1).backgroundTintList = ColorStateList.valueOf(colorPrimary)
            findViewById<EditText>(R.id.addressLn2).backgroundTintList = ColorStateList.valueOf(colorPrimary)
            findViewById<EditText>(R.id.city).backgroundTintList = ColorStateList.valueOf(colorPrimary)
            findViewById<EditText>(R.id.state).backgroundTintList = ColorStateList.valueOf(colorPrimary)
            findViewById<EditText>(R.id.zip).backgroundTintList = ColorStateList.valueOf(colorPrimary)
        }

        findViewById<Button>(R.id.saveLocation).setBackgroundColor(colorPrimary)

        findViewById<ConstraintLayout>(R.id.headerAccessPoint).setBackgroundColor(colorPrimary)

        // A null or blank header URL leaves the logo view as the layout defines it.
        headerUrl?.let {
            if(it.isNotBlank()) {
                Picasso.get().load(it).into(findViewById<ImageView>(R.id.headerLogo))
            }
        }

        // Without a BSSID, the form is saved straight away. With one, the dialog asks whether this
        // is the user's location: "yes" attaches the BSSID and current SSID, and "no" omits both.
        // The dialog cannot be dismissed, so one of the two choices always triggers a submission.
        findViewById<Button>(R.id.saveLocation).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (bssid == null) {
                    insertPointOfInterest(false)
                } else {
                    val dialog = androidx.appcompat.app.AlertDialog.Builder(this@APLocationsActivity)
                        .setMessage(getString(R.string.ap_is_this_your_location))
                        .setPositiveButton(getString(R.string.yes)) { _, _ -> insertPointOfInterest(true) }
                        .setNegativeButton(getString(R.string.no)) { _, _ -> insertPointOfInterest(false) }
                        .create()
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()
                }
            }
        })

        // Exit activity if x is selected
        if (resources.getBoolean(R.bool.is_right_to_left)) {
            val exit = findViewById<TextView>(R.id.exit)
            exit.text = getString(R.string.fa_chevron_right)
        }
        findViewById<TextView>(R.id.exit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@APLocationsActivity.finish()
            }
        })

    }

    /**
     * Fill in address fields based on address passed through the intent
     * @return void
     */
    private fun populateFields() {
        findViewById<EditText>(R.id.addressLn1).setText(address?.addressLn1)
        findViewById<EditText>(R.id.city).setText(address?.city)
        findViewById<EditText>(R.id.state).setText(address?.state)
        findViewById<EditText>(R.id.zip).setText(address?.zip)
    }

    /**
     * Insert new poi into the database
     * @param withBssid If True, select bssid and ssid info from wifi to pass into db
     * @return void
     */
    fun insertPointOfInterest(withBssid: Boolean) {
        val name = findViewById<EditText>(R.id.locationName).text.toString()
        if (name.trim() == "") {
            showSnackBar(findViewById<ScrollView>(R.id.apLocationsView), getString(R.string.ap_error_non_optional_fields))
            return
        }
        val addressLn1 = findViewById<EditText>(R.id.addressLn1).text.toString()
        if (addressLn1.trim() == "") {
            showSnackBar(findViewById<ScrollView>(R.id.apLocationsView), getString(R.string.ap_error_non_optional_fields))
            return
        }
        val city = findViewById<EditText>(R.id.city).text.toString()
        if (city.trim() == "") {
            showSnackBar(findViewById<ScrollView>(R.id.apLocationsView), getString(R.string.ap_error_non_optional_fields))
            return
        }
        val state = findViewById<EditText>(R.id.state).text.toString()
        if (state.trim() == "") {
            showSnackBar(findViewById<ScrollView>(R.id.apLocationsView), getString(R.string.ap_error_non_optional_fields))
            return
        }
        val zip = findViewById<EditText>(R.id.zip).text.toString()
        if (zip.trim() == "") {
            showSnackBar(findViewById<ScrollView>(R.id.apLocationsView), getString(R.string.ap_error_non_optional_fields))
            return
        }

        val extra = findViewById<EditText>(R.id.locationDetails).text.toString()
        // Example: name "Cafe" with empty details gives "Cafe " with a trailing space, and details
        // "Floor 2" give "Cafe Floor 2".
        val fullName = name.trim() + " " + extra.trim()
        val trimmedLn1 = addressLn1.trim()
        val trimmedLn2 = findViewById<EditText>(R.id.addressLn2).text.toString().trim()
        val trimmedCity = city.trim()
        val trimmedState = state.trim()
        val trimmedZip = zip.trim()
        val context = this
        var fullAddress = "$trimmedLn1${if (trimmedLn2 == "") "" else " , $trimmedLn2"}, $trimmedCity, $trimmedState $trimmedZip"

        // Runs on the main dispatcher so that goHome can show its dialog, which needs the UI
        // thread; only the geocoder lookup runs on IO.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val geoCoder = Geocoder(context, Locale.getDefault())
                // At most one match is requested. The lookup can block on the network, and it throws
                // IOException when the geocoding service cannot be reached; without a geocoding
                // backend it gives null, which counts as no match.
                val possibleAddresses: MutableList<android.location.Address>? = withContext(Dispatchers.IO) { geoCoder.getFromLocationName(fullAddress, 1) }
                // Because only one result is requested, this matches exactly when the geocoder
                // finds something. With no match, the intent's coordinates and the typed address
                // are kept.
                if (possibleAddresses?.size == 1) {
                    val address: android.location.Address = possibleAddresses[0]
                    if (address.hasLatitude() && address.hasLongitude()) {
                        // Replaces the coordinates that came from the intent with the geocoded
                        // ones. A match without both coordinates keeps the old values but still
                        // rewrites the address text below.
                        latitude = address.latitude
                        longitude = address.longitude
                    }
                    if (address == null) {
                        showSnackBar(findViewById<ScrollView>(R.id.apLocationsView), getString(R.string.ap_address_not_valid))
                        return@launch
                    }
                    // Rebuilds the address from the geocoder's parts, and each missing part
                    // becomes an empty string. Example: house "12", street "Main St", locality
                    // "Springfield", admin area "IL" and postal code "62701" give "12 Main St,
                    // Springfield, IL, 62701".
                    fullAddress = "${address.subThoroughfare ?: ""} ${address.thoroughfare ?: ""}, ${address.locality ?: ""}, ${address.adminArea ?: ""}, ${address.postalCode ?: ""}"
                }
            } catch (e: IOException) {
                showSnackBar(findViewById<ScrollView>(R.id.apLocationsView), getString(R.string.error_try_later))
                return@launch
            }
            // Uses id 0 for the new record. When withBssid is false, both the BSSID and the SSID
            // are sent as null.
            val poi = PointOfInterest(
                0,
                apType,
                fullName,
                fullAddress,
                latitude,
                longitude,
                if (withBssid) bssid else null,
                if (withBssid) Wifi(context).ssid else null,
                "FrogShield"
            )
            // A null response and a response whose success is false both lead to the failure
            // dialog.
            val response = ApiResultHandler().safeApiCall(
                call = { apiService.insertPointOfInterest(poi).await() },
                errorMessage = "Error inserting poi"
            )

            // A reply that comes after the form was closed or rotated away shows no dialog, as
            // the destroyed screen has no window for it.
            if (isDestroyed) return@launch
            if(response != null && response.success) {
                goHome(true)
            } else {
                goHome(false)
            }
        }
    }

    /**
     * Shows a title-only dialog reporting the outcome, which cannot be cancelled or dismissed by
     * touching outside it. Continue starts MainActivity with NEW_TASK and CLEAR_TOP. If
     * MainActivity is already in the task, CLEAR_TOP closes every activity above it, which
     * includes this form. The same path runs after success or failure, so a failed submission also
     * returns home.
     */
    fun goHome(success: Boolean) {
        val messageResource = if (success) R.string.ap_location_submitted_successfully else R.string.ap_location_not_submitted
        val message = getString(messageResource)

        val alert = AlertDialog
            .Builder(this)
            .setTitle(message)
            .setPositiveButton(getString(R.string.continue_text), object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    val intent = Intent(this@APLocationsActivity, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                }
            })
            .create()
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)
        alert.show()
    }

    /**
     * Create snackbar with provided message
     * @param view the current view
     * @param message the message to display in the snack bar
     * @return void
     */
    private fun showSnackBar(view: View, message: String) {
        // The snackbar's background uses AppColors' primary color, which must also be parseable by
        // Color.parseColor. The "Action" button has no click listener.
        val snackBar = Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction("Action", null)
        snackBar.view.setBackgroundColor(Color.parseColor(AppColors(this).appColorPrimary))
        snackBar.show()
    }
}
