/*
 * Lets the user claim a temperature reading by scanning a code with the camera or typing a
 * six-digit PIN, then records the outcome. onCreate reads assessment settings from shared
 * preferences, applies the theme and places the camera and PIN fragments, and both input paths end
 * in codeFound. codeFound claims the reading through the API on a coroutine, optionally upserts a
 * temperature-only result, stores badge, lockout and expiry state, schedules a reminder
 * notification and returns to MainActivity. A failed claim shows an alert whose button restarts
 * the scanner.
 */
package com.melrorel.campusshield.assessment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog

import com.melrorel.campusshield.App
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.Camera2ScannerFragment
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.Base
import com.melrorel.campusshield.helpers.offsetGrey
import com.melrorel.campusshield.models.AssessmentResult
import com.melrorel.campusshield.models.ClaimTemperatureRequest

import com.squareup.picasso.Picasso

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.joda.time.DateTime

class AssessmentScannerActivity : Base(), PinFragment.OnFragmentInteractionListener,
    Camera2ScannerFragment.OnFragmentInteractionListener {
    private lateinit var pinFragment: PinFragment
    private var cameraFragment: Camera2ScannerFragment? = null
    private val apiService = MelroRelApiService.Factory.getMelroRelApi()
    /**
     * Stored as the inverse of the requires-self-assessment preference, so it stays true when that
     * preference is absent.
     */
    private var isTemperatureOnly = true
    /**
     * Set in onCreate with a default of 0, so the later null fallback only matters if codeFound
     * runs before onCreate.
     */
    private var assessmentId: Int? = null
    private val headerLogo by lazy { findViewById<ImageView>(R.id.headerLogo) }
    private val scannerBackground by lazy { findViewById<View>(R.id.scannerBackground) }
    private val manualEnterCode by lazy { findViewById<View>(R.id.manualEnterCode) }
    private val manualPairButton by lazy { findViewById<Button>(R.id.manualPairButton) }
    private val qrCodeButton by lazy { findViewById<Button>(R.id.qrCodeButton) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assessment_scanner)

        val bundle = intent.extras
        val sharedPref = getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        assessmentId = sharedPref.getInt(getString(R.string.assessment_id), 0)
        isTemperatureOnly = !sharedPref.getBoolean(getString(R.string.assessment_requires_self_assessment), false)

        if (!headerUrl.isNullOrBlank()) {
            headerLogo.let { Picasso.get().load(headerUrl).into(it) }
        }

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // primaryColor must hold a valid colour string.
        scannerBackground.setBackgroundColor(Color.parseColor(primaryColor).offsetGrey)
        manualEnterCode.setBackgroundColor(Color.parseColor(primaryColor).offsetGrey)

        pinFragment = PinFragment.newInstance(6, primaryColor, "#ffffff")
        // Kept in a field so stopScanner can later remove this exact fragment instance.
        cameraFragment = Camera2ScannerFragment()
        supportFragmentManager.beginTransaction()
            .apply {
                replace(R.id.cameraFragment, cameraFragment!!)
                replace(R.id.codeFragment, pinFragment)
                commit()
            }
        // Manual entry shows the PIN overlay and opens the keyboard, and the QR button below
        // reverses both.
        manualPairButton.setOnClickListener {
            manualEnterCode.visibility = View.VISIBLE
            pinFragment.toggleKeyboard()
        }
        qrCodeButton.setBackgroundColor(Color.parseColor(primaryColor))
        qrCodeButton.setTextColor(Color.WHITE)
        qrCodeButton.setOnClickListener {
            pinFragment.closeKeyboard()
            manualEnterCode.visibility = View.GONE
        }
    }

    /**
     * Builds a fresh fragment instead of re-adding the removed one; the failure alert's OK button
     * calls this.
     */
    fun startScanner() {
        cameraFragment = Camera2ScannerFragment()
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.cameraFragment, cameraFragment!!)
            .commit()
    }

    /**
     * Only removes the fragment; cameraFragment still points at the removed instance until
     * startScanner replaces it.
     */
    fun stopScanner() {
        cameraFragment?.let {
            supportFragmentManager
                .beginTransaction()
                .remove(it)
                .commit()
        }
    }

    /**
     * The PIN is cleared straight away because codeFound only starts the claim and returns before
     * the request finishes.
     */
    override fun submitPin(pin: String) {
        codeFound(pin)
        pinFragment.clearPin()
    }

    override fun codeFound(code: String) {
        // The camera fragment is removed before the claim is sent, so scanning stops while the
        // request is pending.
        stopScanner()

        val sharedPref = getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val privacyLevel = sharedPref.getString(getString(R.string.assessment_privacy_level), null) ?: "Anonymous"

        // Runs off the main thread, which is why the failure dialog is posted to Dispatchers.Main.
        GlobalScope.launch {
            val request = ClaimTemperatureRequest(code, assessmentId ?: 0, privacyLevel)
            val handler = ApiResultHandler()
            val response = handler.safeApiCall(
                    { apiService.claimTemperatureReadingAsync(request).await() },
                    "Error claiming temperature reading"
            )
            // A null response and an unsuccessful one are handled the same way, with the
            // already-claimed message.
            if (response == null || !response.success) {
                GlobalScope.launch(Dispatchers.Main) {
                    val alert = AlertDialog.Builder(this@AssessmentScannerActivity)
                        .setMessage(getString(R.string.temperature_reading_already_claimed))
                        .setPositiveButton(getString(R.string.ok)) { _, _ -> startScanner() }
                        .create()

                    // With cancelling blocked, OK is the only way to close the dialog, so the
                    // scanner is always restarted.
                    alert.setCancelable(false)
                    alert.setCanceledOnTouchOutside(false)
                    alert.show()
                }
                return@launch
            }

            val inRange = response.inRange
            val currentDate = System.currentTimeMillis()
            var expireDate = 0L

            // Only true counts as in range, so null falls into the lockout branch. For example, 24
            // valid hours adds 24 × 3,600,000 = 86,400,000 ms, and 14 lockout days adds 14 × 24 ×
            // 3,600,000 = 1,209,600,000 ms. The Long literals keep the multiplication from
            // overflowing Int.
            if (inRange == true) {
                expireDate = currentDate + sharedPref.getInt(getString(R.string.assessment_valid_duration_hours), 0) * 3600000L
            } else {
                expireDate = currentDate + sharedPref.getInt(getString(R.string.assessment_lockout_duration_days), 0) * 24L * 3600000L
            }

            // In temperature-only mode no self-assessment follows, so the result is upserted here
            // using the claimed reading's id.
            if (isTemperatureOnly) {
                val role = sharedPref.getString(getString(R.string.assessment_role), null)
                // The argument !isTemperatureOnly is always false inside this branch.
                val assessmentResult =
                        AssessmentResult(0, 0, role ?: "", DateTime.now().toString(),
                                true, null, null, null, inRange, response.id,
                                !isTemperatureOnly, true, privacyLevel ?: "Anonymous"
                        )
                val assessmentResponse = handler.safeApiCall(
                        { apiService.upsertTemperatureResultAsync(assessmentResult).await() },
                        "Error upserting temperature result"
                )
            }

            // A null inRange counts as failed: no badge, check not passed, and locked out.
            with(sharedPref.edit()) {
                putBoolean(getString(R.string.assessment_has_badge), inRange ?: false)
                putBoolean(getString(R.string.assessment_temperature_check_passed), inRange ?: false)
                putBoolean(getString(R.string.assessment_locked_out), inRange != true)
                putLong(getString(R.string.assessment_completed_date), currentDate)
                putLong(getString(R.string.assessment_expire_date), expireDate)
                apply()
            }

            // The feature name is used only in the content text of the badge notification.
            val featureText = sharedPref.getString(getString(R.string.assessment_feature_name), "COVID Self-Assessment")
                    ?: "COVID Self-Assessment"

            //Schedule Push Notification
            if (inRange == true) {
                // The delay subtracts a fresh timestamp, so it comes out slightly shorter than the
                // stored expiry offset. When inRange is null, the user is locked out but no
                // notification is scheduled.
                val title = getString(R.string.assessment_pushnote_badge_title)
                val shortMessage = getString(R.string.assessment_pushnote_badge_shortMessage)
                val content =
                    getString(R.string.assessment_pushnote_badge_content, featureText)
                val notification = App
                    .applicationContext().getNotification(title, shortMessage, content)
                App.applicationContext()
                    .scheduleNotification(
                        notification,
                        expireDate - System.currentTimeMillis(),
                        "assessment"
                    )
            } else if (inRange == false) {
                val title = getString(R.string.assessment_pushnote_lockout_title)
                val shortMessage = getString(R.string.assessment_pushnote_lockout_shortMessage)
                val content =
                    getString(R.string.assessment_pushnote_lockout_content)
                val notification = App
                    .applicationContext().getNotification(title, shortMessage, content)
                App.applicationContext()
                    .scheduleNotification(
                        notification,
                        expireDate - System.currentTimeMillis(),
                        "assessment"
                    )
            }

            // The extra asks MainActivity to open the assessment view, and finish removes this
            // screen from the back stack.
            val intent = Intent(this@AssessmentScannerActivity, MainActivity::class.java)
            intent.putExtra("openAssessment", true)
            startActivity(intent)
            finish()
        }
    }

    override fun closeCamera() {

    }

    /**
     * After the default handling finishes this activity, MainActivity is started again explicitly.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }
}
