/*
 * Runs the one-time-code step of registration, sign-in and account updates: it asks the server to
 * send a code by email or SMS, checks the pin the user types, and then opens InstitutionActivity.
 * onCreate reads the intent extras, starts fetching the Firebase token, embeds a PinFragment and
 * requests the first code. The fragment calls back into submitPin, which picks a verify endpoint
 * and, based on the reply, signs in, opens the next screen or switches to the phone step. The
 * request counters, verificationType and the hasVerified flags are shared by the request, resend
 * and submit paths.
 */
package com.melrorel.campusshield.registration

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.PhoneNumberUtils
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.campusshield.accessories.SpinnerFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.getCountryIso
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.models.RequestVerificationParams
import com.melrorel.campusshield.models.VerificationParams

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Implements the PinFragment listener so the embedded fragment can hand each entered pin to
 * submitPin.
 */
class VerificationActivity : AppCompatActivity(), PinFragment.OnFragmentInteractionListener {
    /**
     * Assigned in onCreate; calling clearPin before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pinFragment: PinFragment

    /**
     * These lazy lookups resolve on first use, so they must not be touched before setContentView
     * runs in onCreate.
     */
    private val keyImage by lazy { findViewById<TextView>(R.id.keyImage) }
    private val resendCode by lazy { findViewById<Button>(R.id.resendCode) }
    private val verifcationFrame by lazy { findViewById<ConstraintLayout>(R.id.verifcationFrame) }

    val apiService = MelroRelApiService.Factory.getMelroRelApi()

    private var verifyEmail = true
    private var newAccount = true

    /**
     * Incremented only by resendVerificationCode; resendRequest offers a channel only while its
     * counter is below 2, and the counter for the current type is sent with each code request.
     */
    var numEmailRequests = 0
    var numSmsRequests = 0
    /**
     * Expected to be "email" or "phone"; a missing extra leaves it empty, so setVerificationText
     * shows empty text.
     */
    var verificationType = ""

    // To pass info to the next activity
    private var isGuest = false
    private var updateEmail = false
    var isSignIn = false
    var isUpdatingAccount = false
    // For updating account verification
    var verifyUpdatedPhone: Boolean = false

    // To verify account
    var requiresDualVerification = false
    var hasVerifiedEmail = false
    var hasVerifiedPhone = false

    // Information about user
    var token: String? = null
    private var phoneNumber = ""
    private var email = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_verification)

        Timber.tag("Verification")

        // Make sure this is running to get a Firebase token
        getFirebaseToken()

        keyImage.setTextColor(Color.parseColor(APP_COLOR_PRIMARY))

        val spinnerBackground = findViewById<ConstraintLayout>(R.id.spinnerBackground)
        spinnerBackground.visibility = View.GONE

        // If there are any values passed with the intent, they are used below
        val extras = intent.extras
        if (extras != null) {
            // verifyUpdatedPhone is read only for updates; otherwise it stays false.
            isUpdatingAccount = extras.getBoolean("isUpdatingAccount", false)
            if (isUpdatingAccount) {
                verifyUpdatedPhone = extras.getBoolean("verifyUpdatedPhone", false)
            }
            verifyEmail = extras.getBoolean("verifyEmail", false)
            // newAccount defaults to true when the extra is absent, while every other flag
            // defaults to false.
            newAccount = extras.getBoolean("newAccount", true)
            isGuest = extras.getBoolean("isGuest", false)
            updateEmail = extras.getBoolean("updateEmail", false)

            // Verification type: email/phone
            verificationType = extras.getString("verificationType") ?: ""

            isSignIn = extras.getBoolean("isSignIn", false)
            phoneNumber = extras.getString("phoneNumber") ?: ""
            email = extras.getString("email") ?: ""
        }

        // Set initial instructions
        setVerificationText(verificationType)

        // Adds color to resend button
        resendCode.setTextColor(Color.parseColor(APP_COLOR_PRIMARY))

        // If this is a new account & they signed up with email then they need to be verified with
        // both the SMS platform and the email platform
        if (verificationType == "email" && !isUpdatingAccount) requiresDualVerification = true

        verifcationFrame.setBackgroundColor(getOffsetGrey(Color.parseColor(APP_COLOR_PRIMARY)))

        // Customizes pin fragment with 6 inputs, hex color of inputs and text entered
        pinFragment = PinFragment.newInstance(6, APP_COLOR_PRIMARY, "#ffffff")
        // Replacing the contents of pinView puts only this fragment in the container.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.pinView, pinFragment)
        transaction.commit()

        resendCode.setOnClickListener { resendRequest() }

        // Request code from server
        requestVerificationCode()
    }

    /**
     * Initializes Firebase, then asks for the instance ID; on failure it logs and leaves token
     * unchanged.
     */
    private fun getFirebaseToken() {
        FirebaseApp.initializeApp(this)

        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Timber.d("getInstanceId failed: ${task.exception}")
                    return@OnCompleteListener
                }

                // Get new Instance ID token
                token = task.result?.token
                Timber.d("Firebase token: $token")
            })
    }

    /*
     * Asks the server to send a verification code via the current verification type
     */
    fun requestVerificationCode() {
        // GlobalScope is not tied to this activity's lifecycle, and the safeApiCall result is
        // discarded, so a failed request shows the user nothing.
        GlobalScope.launch {
            val params = RequestVerificationParams(
                    verificationType, "FrogShield", isUpdatingAccount,
                    if(verificationType == "email") numEmailRequests else numSmsRequests
            )

            val apiResultHandler = ApiResultHandler()
            apiResultHandler.safeApiCall(
                call = { apiService.requestVerificationAsync(params).await() },
                errorMessage = "Error requesting phone verification"
            )
        }
    }

    /*
     * Allows user to request a verification code via email or SMS messaging
     */
    private fun resendRequest() {
        // The initial title and message are always overwritten by one of the two branches below.
        val builder = AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.registration_warning_mismatched_email))

        // Set when at least one resend option is offered
        var alertError = false

        // The email option is hidden once email is verified or during sign-in; with
        // numEmailRequests at 2 it disappears, and during an update it is also hidden while the
        // current type is phone.
        if (!hasVerifiedEmail && !isSignIn) {
            if (numEmailRequests < 2 && (!isUpdatingAccount || verificationType != "phone")) {
                builder.setPositiveButton(getString(R.string.email_b)) { _, _ ->
                    resendVerificationCode("email")
                }

                alertError = true
            }
        }

        // Under dual verification SMS is offered only after email succeeds; during an update it is
        // withheld while the current type is email.
        if (!hasVerifiedPhone && numSmsRequests < 2) {
            if (!requiresDualVerification || hasVerifiedEmail) {
                if (!isUpdatingAccount || verificationType != "email") {
                    alertError = true
                    builder.setNegativeButton(getString(R.string.sms)) { _, _ ->
                        resendVerificationCode("phone")
                    }
                }
            }
        }

        // When neither channel was offered, the dialog turns into an error notice with only an OK
        // button.
        if (alertError) {
            builder.setNeutralButton(getString(R.string.cancel)) { _, _ ->
            }

            builder.setTitle(getString(R.string.resend_verification_key))
            builder.setMessage(getString(R.string.resend_directions))
        } else {
            // No resend option is left, so tell the user verification failed
            builder.setTitle(getString(R.string.verification_error_title))
            builder.setMessage(getString(R.string.verification_error_body))
            builder.setNeutralButton(getString(R.string.ok)) { _, _ ->
            }
        }

        val dialog = builder.create()
        // Outside taps and back presses cannot dismiss the dialog, so the user must choose a
        // button.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialog.show()
    }

    /*
     * Resends the verification code based on the platform chosen by the user
     */
    private fun resendVerificationCode(type: String) {
        // The counter rises before the request, so the first email resend sends 1 and the second
        // sends 2; any other type changes neither counter.
        when(type) {
            "email" -> numEmailRequests++
            "phone" -> numSmsRequests++
        }

        val spinnerBackground = findViewById<ConstraintLayout>(R.id.spinnerBackground)
        spinnerBackground.visibility = View.VISIBLE
        val spinnerFragment = SpinnerFragment.newInstance(APP_COLOR_PRIMARY, "#99FFFFFF")
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.spinnerView, spinnerFragment)
        transaction.commit()

        // requestVerificationCode reads verificationType, so it must be updated first.
        verificationType = type

        setVerificationText(type)

        requestVerificationCode()

        // Hide spinner/set visibility GONE
        GlobalScope.launch(Dispatchers.Main) {
            // The spinner hides after a fixed 250 ms, whether or not the request has finished.
            delay(250)
            val spinner = findViewById<ConstraintLayout>(R.id.spinnerBackground)
            spinner.visibility = View.GONE
        }
    }

    /*
     * Method required by pinFragment - verifies the entered pin with the server
     */
    override fun submitPin(pin: String) {
        GlobalScope.launch(Dispatchers.Main) {
            // A fresh UUID is made per submission and saved below even when verification fails.
            val uuid = UUID.randomUUID().toString()

            val deviceOs = "${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})"
            // Settings.Global.getString returns null when no device name is set, and that null is
            // passed on.
            val deviceName = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)

            // The final flag is true only when a single verification is enough.
            val params = VerificationParams(
                    verificationType, pin, false, "FrogShield", "4.0.11",
                    null, "Android", deviceOs, deviceName, null,
                    null, token, uuid, "com.noocellular.frogsafe",
                    !requiresDualVerification
            )

                // Account updates use a separate verify endpoint; the handler yields null on
                // failure.
                val attempt = if (isUpdatingAccount) {
                    val apiResultHandler = ApiResultHandler()
                    apiResultHandler.safeApiCall(
                        call = { apiService.verifyUpdateAccountAsync(params).await() },
                        errorMessage = "Error attempting to verify token when updating account"
                    )
                } else {
                    val apiResultHandler = ApiResultHandler()
                    apiResultHandler.safeApiCall(
                        call = { apiService.verifyAsync(params).await() },
                        errorMessage = "Error attempting to verify token"
                    )
                }

                // Preferences are rewritten after every attempt, replacing the stored UUID and
                // token even when the pin was rejected.
                val sharedPref: SharedPreferences = getSharedPreferences(
                    getString(R.string.preference_file_key),
                    Context.MODE_PRIVATE
                )
                with(sharedPref.edit()) {
                    putString(getString(R.string.uuid), uuid);
                    putString(getString(R.string.firebase_token), token)
                    apply()
                }

                // A null response counts as failure.
                val success = attempt?.success ?: false
                val guid = attempt?.guid

                // Check if API returned response with success == true
                if (success && (verificationType == "phone" || !requiresDualVerification) && guid != null) {
                    hasVerifiedPhone = true

                    if (isSignIn) signIn() else selectInstitution()
                } else if (success && verificationType == "email") {
                    hasVerifiedEmail = true

                    // Cleared now because the same fragment is reused for the next code.
                    clearPin()

                    // Updating an account that needs neither its phone nor a second platform verified
                    if (isUpdatingAccount && (!isUpdatingAccount || !verifyUpdatedPhone) && !requiresDualVerification) {
                        selectInstitution()
                    } else {
                        // Moves to the phone step, updates the instructions and requests an SMS
                        // code with the current numSmsRequests.
                        verificationType = "phone"
                        setVerificationText(verificationType)

                        requestVerificationCode()
                    }
                } else {
                    // Snackbar errors are only logged so a failed notice cannot break the
                    // rejection path.
                    try {
                        // Shown when the pin was not accepted
                        Snackbar.make(findViewById(android.R.id.content),
                                getString(R.string.verification_error_token_mismatch),
                                Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show()
                    } catch (e: Exception) {
                        Timber.e(e.message)
                    }

                    // The pin is cleared after a rejection so the user can enter the code again.
                    clearPin()
                }
        }
    }

    /**
     * Delegates to the fragment and depends on onCreate having assigned it.
     */
    fun clearPin() {
        pinFragment.clearPin()
    }

    /*
     * Formats text based on the verification type -- email or SMS
     */
    fun setVerificationText(type: String) {
        // Email text appends the address after a space; phone text puts the number on a new line;
        // an unknown type gives empty text.
        val verificationTextString = if (type == "email") {
            getString(R.string.verification_text) + " " + email
        } else if (type == "phone") {
            var phoneText: String
            // The overload that takes a country ISO exists only from Lollipop on; if formatting
            // returns null, the raw number is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                phoneText =
                    PhoneNumberUtils.formatNumber(phoneNumber, getCountryIso(applicationContext))
                            ?: phoneNumber
            } else {
                phoneText = PhoneNumberUtils.formatNumber(phoneNumber) ?: phoneNumber
            }

            getString(R.string.verification_text) + " \n" + phoneText
        } else {
            ""
        }

        findViewById<TextView>(R.id.verificationText).text = verificationTextString;
    }

    /**
     * Called from submitPin's main-thread coroutine; a null user from either session endpoint
     * leaves the user on this screen.
     */
    suspend fun signIn() {
        val user = if (isUpdatingAccount) {
            val apiResultHandler = ApiResultHandler()
            apiResultHandler.safeApiCall(
                call = { apiService.getUpdatedUserBySessionAsync().await() },
                errorMessage = "Error attempting to verify token"
            )
        } else {
            val apiResultHandler = ApiResultHandler()
            apiResultHandler.safeApiCall(
                call = { apiService.getUserBySessionAsync().await() },
                errorMessage = "Error attempting to verify token"
            )
        }

        if (user != null) selectInstitution()
    }

    /*
     * Opens InstitutionActivity passing preferences to be set at that point
     */
    fun selectInstitution() {
        // Only these five flags are forwarded; the phone number, email and token are not passed.
        val intent = Intent(this@VerificationActivity, InstitutionActivity::class.java)

        intent.putExtra("newAccount", newAccount)
        intent.putExtra("isGuest", isGuest)
        intent.putExtra("updateEmail", updateEmail)
        intent.putExtra("isSignIn", isSignIn)
        intent.putExtra("isUpdatingAccount", isUpdatingAccount)
        startActivity(intent)
    }
}
