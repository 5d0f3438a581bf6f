/*
 * Collects a four-digit safety PIN on an emergency-coloured screen, stores it locally and sends it
 * to the server. It then either broadcasts a pending feature or opens MainActivity. onCreate
 * embeds a PinFragment, reads optional extras from the launching intent and asks for location,
 * calling and contacts permissions. submitPin is the fragment's callback and uses the feature
 * fields set in onCreate to choose how it exits. Back presses are ignored.
 */
package com.melrorel.campusshield.registration

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.isPermissionGranted

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 暗证选择界面
 * 暗证序列规定只能够是四个数字，不能多也不能少
 */
class SafetyPinActivity : AppCompatActivity(), PinFragment.OnFragmentInteractionListener {

    private var isEditing = false
    /**
     * submitPin broadcasts a feature-click instead of opening MainActivity only when both this and
     * featureLabel are non-null.
     */
    private var feature: String? = null
    private var featureLabel: String? = null

    val apiService: MelroRelApiService = MelroRelApiService.getMelroRelApi()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_pin)

        val appColorEmergency = AppColors(this).appColorEmergency
        // The fragment is told to expect 4 digits, which matches the length check in submitPin.
        // Its colours are the emergency colour and white.
        val pinFragment = PinFragment.newInstance(4, appColorEmergency, "#ffffff")
        supportFragmentManager.beginTransaction().replace(R.id.safetyPinView, pinFragment).commit()

        val intentBundle = this.intent.extras
        if (intentBundle != null) {
            this.isEditing = intentBundle.getBoolean("isEditing", false)
            this.feature = intentBundle.getString("feature", null)
            this.featureLabel = intentBundle.getString("featureLabel", null)
        }

        // READ_CONTACTS is not checked, but it is requested along with the others whenever any of
        // the three checked permissions is missing.
        if (!isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
            !isPermissionGranted(this, Manifest.permission.CALL_PHONE) ||
            !isPermissionGranted(this, Manifest.permission.WRITE_CONTACTS)
        ) {
            val permissions =
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_CONTACTS
                )
            ActivityCompat.requestPermissions(this, permissions, 11116)
        }

        val backgroundSafetyPinConstraintLayout =
            findViewById<ConstraintLayout>(R.id.backgroundSafetyPin)
        backgroundSafetyPinConstraintLayout.setBackgroundColor(
            Color.parseColor(
                appColorEmergency
            )
        )
    }

    override fun submitPin(pin: String) {
        // Any other length is ignored without feedback, so the PIN screen stays open.
        if (pin.length != 4) return
        val pref = this.getSharedPreferences(
            getString(R.string.preference_file_key),
            MODE_PRIVATE
        )
        // The PIN is saved locally before the server call starts, whatever that call's outcome.
        with(pref.edit()) {
            putString(getString(R.string.secure_pin), pin)
            apply()
        }

        // The server sync is launched on GlobalScope and not awaited, so the navigation below goes
        // ahead without waiting for it.
        GlobalScope.launch {
            val apiResultHandler = ApiResultHandler()
            apiResultHandler.safeApiCall(
                { apiService.setSecurePinAsync(pin).await() },
                "Error getting session"
            )
        }

        if (this.feature != null && this.featureLabel != null) {
            // The activity finishes first. Then the feature and its label travel as extras on a
            // local broadcast with the feature-click action.
            this.finish()
            val intent = Intent("feature-click")
            intent.putExtra("feature", this.feature)
            intent.putExtra("featureLabel", this.featureLabel)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            return
        }

        val mainIntent = Intent(this@SafetyPinActivity, MainActivity::class.java)
        // On this path the activity is not finished, and the launch carries isRegistration set to
        // true.
        mainIntent.putExtra("isRegistration", true)
        startActivity(mainIntent)
    }

    /**
     * Left empty so that the back button does not close the PIN screen.
     */
    override fun onBackPressed() {
        //do nothing
    }
}
