/*
 * Shows a PIN entry screen for guest registration, sends the entered code to the guest
 * verification endpoint, and on success stores the returned institution id and opens
 * VerificationActivity. The flags and strings read from the launching intent in onCreate are kept
 * in fields and later forwarded by goToVerification. PinFragment calls back into submitPin, which
 * runs the request in a coroutine on the main dispatcher and then either saves the result and
 * moves on, or shows an error and clears the PIN.
 */
package com.melrorel.campusshield.registration

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.models.VerificationParams

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class GuestActivity : AppCompatActivity(), PinFragment.OnFragmentInteractionListener {

    private lateinit var pinFragment : PinFragment
    /**
     * Passed into VerificationParams on every submit; nothing in this class assigns it, so it is
     * sent as null unless another caller sets it.
     */
    var token: String? = null
    private val apiService = MelroRelApiService.getMelroRelApi()

    private var isGuest = false
    private var isSignIn = false
    private var isUpdatingAccount = false
    private var updateEmail = false
    private var verifyUpdatedPhone = false
    private var verifyEmail = true
    private var newAccount = true
    private var verificationType = ""
    private var phoneNumber = ""
    private var email = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        Timber.tag("Verification")

        val keyImage: TextView = findViewById(R.id.keyImage)
        keyImage.setTextColor(Color.WHITE)

        val verificationIcon: TextView = findViewById(R.id.keyImage)
        verificationIcon.text = getString(R.string.fa_user_friends)

        val verificationDescription: TextView = findViewById(R.id.verificationText)
        verificationDescription.text = getString(R.string.guest_registration_text)

        val verificationText: TextView = findViewById(R.id.verificationText)
        verificationText.setTextColor(Color.WHITE)

        val spinnerBackground = findViewById<ConstraintLayout>(R.id.spinnerBackground)
        spinnerBackground.visibility = View.GONE

        val extras = intent.extras

        if (extras != null) {
            // verifyUpdatedPhone is read only when isUpdatingAccount is true; otherwise it stays
            // false even if the intent carries it.
            isUpdatingAccount = extras.getBoolean("isUpdatingAccount", false)
            if (isUpdatingAccount) {
                verifyUpdatedPhone = extras.getBoolean("verifyUpdatedPhone", false)
            }
            // Defaults differ by case: with no extras at all verifyEmail keeps its initial true,
            // but when extras exist and lack this key it becomes false.
            verifyEmail = extras.getBoolean("verifyEmail", false)
            newAccount = extras.getBoolean("newAccount", true)
            isGuest = extras.getBoolean("isGuest", false)
            updateEmail = extras.getBoolean("updateEmail", false)
            verificationType = extras.getString("verificationType", "")
            isSignIn = extras.getBoolean("isSignIn", false)
            phoneNumber = extras.getString("phoneNumber", "")
            email = extras.getString("email", "")
        }

        setVerificationText(verificationType)

        val resendCode : Button = findViewById(R.id.resendCode)
        resendCode.setTextColor(Color.WHITE)

        val verificationFrame = findViewById<ConstraintLayout>(R.id.verifcationFrame)
        verificationFrame.setBackgroundColor(Color.parseColor(APP_COLOR_PRIMARY))

        // The fragment must be assigned here before clearPin can run, because reading an unset
        // lateinit property throws.
        pinFragment = PinFragment.newInstance(6, APP_COLOR_PRIMARY, "#ffffff")

        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.pinView, pinFragment)
        ft.commit()

        val resendCodeButton = findViewById<Button>(R.id.resendCode)
        resendCodeButton.visibility = View.GONE
    }

    override fun submitPin(pin: String) {
        // Dispatchers.Main keeps the preference write, snackbar and startActivity that follow the
        // await on the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            // A new random UUID is generated for each submission, so repeated attempts each carry
            // a different id.
            val uuid = UUID.randomUUID().toString()
            val appVersion = "4.0.11"

            // SDK level followed by the release version
            val androidVersion = "${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})"
            val platform = "Android"
            // DEVICE_NAME may be absent from the global settings table, in which case null is
            // passed through in the request.
            val name = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)

            val verificationParams = VerificationParams("", pin, false, "SampleApp", appVersion,
                null, platform, androidVersion, name,
                null, null, token, uuid, "com.example.sampleapp",
                false)

            val resultHandler = ApiResultHandler()
            // The request is wrapped in ApiResultHandler.safeApiCall with an error message, and
            // its result may be null.
            val response =
                resultHandler.safeApiCall({ apiService.verifyGuestCodeAsync(verificationParams).await() }, "Error attempting to verify token when updating account")

            // A null response or null success flag both count as failure, so they lead to the
            // error snackbar and a cleared PIN.
            val success = response?.success ?: false

            if (success) {
                val sharedPref = getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                with (sharedPref.edit()) {
                    // If the response has no institution id, 0 is stored; apply updates the
                    // in-memory preferences at once and writes to disk in the background.
                    putInt(getString(R.string.institution_id), response?.institutionId ?:0)
                    apply()
                }
                goToVerification()
            } else{
                // Snackbar.make throws when it finds no suitable parent view; the exception is
                // only logged, so the PIN is still cleared afterwards.
                try {
                    val snackBar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.verification_error_token_mismatch), Snackbar.LENGTH_LONG).setAction("Action", null)
                    snackBar.show()
                }
                catch (e: Exception) {
                    Timber.e(e.message)
                }
                // Clearing lets the user enter the code again after a rejected attempt.
                clearPin()
            }
        }
    }

    private fun setVerificationText(verificationType: String){

    }

    internal fun clearPin(){
        pinFragment.clearPin()
    }

    internal fun goToVerification(){
        // Forwards every flag read in onCreate except isUpdatingAccount and verifyUpdatedPhone.
        val verificationIntent = Intent(this, VerificationActivity::class.java)
        verificationIntent.putExtra("verifyEmail", verifyEmail)
        verificationIntent.putExtra("newAccount", newAccount)
        verificationIntent.putExtra("isGuest", isGuest)
        verificationIntent.putExtra("updateEmail", updateEmail)
        verificationIntent.putExtra("verificationType", verificationType)
        verificationIntent.putExtra("isSignIn", isSignIn)
        verificationIntent.putExtra("phoneNumber", phoneNumber)
        verificationIntent.putExtra("email", email)
        startActivity(verificationIntent)
    }
}
