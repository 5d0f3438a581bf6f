/*
 * Collects a full name, email and phone number, checks them on the device, and sends them to the
 * backend as either a new-registration check or an account update, chosen by the
 * "isUpdatingAccount" extra. onCreate fills the fields from shared preferences or intent extras
 * and wires the main button to register. register validates the input, builds a User and launches
 * a coroutine whose result goes to handleRegistrationAttempt or handleUpdateAccountAttempt. Those
 * handlers copy server flags into activity fields and may show a dialog before
 * continueToVerification passes the fields on as extras. The button is disabled on each press, and
 * failure paths and dialog refusals re-enable it.
 */
package com.melrorel.campusshield.registration

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.lamudi.phonefield.PhoneEditText
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.RESELLER_NAME
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.getCountryIso
import com.melrorel.campusshield.helpers.validateEmail
import com.melrorel.campusshield.models.RegistrationCheck
import com.melrorel.campusshield.models.UpdateAccountCheck
import com.melrorel.campusshield.models.User
import com.melrorel.campusshield.webviews.TermsActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Screen that serves first-time registration, re-verification of a stored account and editing of
 * an existing profile, chosen by boolean intent extras read in onCreate.
 */
class RegistrationActivity : AppCompatActivity() {
    val apiService = MelroRelApiService.melroRelApi
    // declare variables
    private var newAccount: Boolean = true
    /**
     * Set from the registration or update check, and forwarded so the next screen knows whether an
     * email code is expected.
     */
    private var verifyEmail = false
    /**
     * Set only by the update flow, where it is true when the server asks to verify the email and
     * the phone. It is forwarded only while updating an account.
     */
    private var verifyUpdatedPhone = false
    /**
     * Read from the "isAccountVerification" extra. When true, onCreate fills the form from saved
     * preferences, and the flag is passed on to SignInActivity.
     */
    private var isAccountVerification = false
    /**
     * Read from the "isUpdatingAccount" extra. It picks the update flow for the main button and
     * adds the update extras in continueToVerification.
     */
    private var isUpdatingAccount = false
    /**
     * True when the server reported fewer than one matching institution. It is sent as the
     * "isGuest" extra, separately from the parameter of continueToVerification that picks the next
     * screen.
     */
    private var isGuest: Boolean = false
    /**
     * The clicked button. It is assigned after register returns and is used as the Snackbar anchor
     * in the result handlers, which check it is initialized first.
     */
    private lateinit var homeView: View
    /**
     * When the server sets this, handleRegistrationAttempt shows the mismatched-email dialog
     * before going on.
     */
    private var updateEmail: Boolean = false
    /**
     * Holds "email" or "phone". It is empty until a server result sets it, then forwarded as
     * "verificationType".
     */
    private var verificationType = ""
    /**
     * Normalized phone number in "+<digits>" form, built in register and forwarded to the next
     * screen.
     */
    private var phoneNumber = ""
    /**
     * Trimmed email from the form. It is stored in a field so continueToVerification can forward
     * it after the asynchronous check returns.
     */
    private var email = ""
    /**
     * Set to true only after a successful account-update check, and forwarded as "isSignIn".
     */
    private var isSignIn = false

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // Both flags default to false when no extras are present, which gives the plain
        // registration form.
        val bundle: Bundle? = intent.extras
        if (bundle != null) {
            this.isAccountVerification = bundle.getBoolean("isAccountVerification", false)
            this.isUpdatingAccount = bundle.getBoolean("isUpdatingAccount", false)
        }
        if(this.isAccountVerification) {
            val regButton: Button = findViewById(R.id.regButton)
            regButton.text = getString(R.string.verify_account)
            val preferences = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            val fullName = preferences.getString(getString(R.string.full_name), "")
            // These locals shadow the phoneNumber and email fields, so prefilling the form leaves
            // the fields unchanged until register runs.
            val phoneNumber = preferences.getString(getString(R.string.phone), "")
            val email = preferences.getString(getString(R.string.email), "")
            findViewById<EditText>(R.id.regFullName).setText(fullName)
            findViewById<PhoneEditText>(R.id.regPhone).setPhoneNumber(phoneNumber)
            findViewById<EditText>(R.id.regEmail).setText(email)
            val alreadyHaveAccountTextView: TextView = findViewById(R.id.textAlreadyHaveAccount)
            alreadyHaveAccountTextView.text = getString(R.string.already_verified)
        }
        val color = APP_COLOR_PRIMARY
        // Color.parseColor throws IllegalArgumentException if the constant is not a valid color
        // string, so changing APP_COLOR_PRIMARY can crash the screen on launch.
        val textColor = Color.parseColor(color)
        val signInButton : Button = findViewById(R.id.sign_in_button)
        signInButton.setOnClickListener(object : View.OnClickListener { // handle the button press
            override fun onClick(view: View) { // in the onClick method go to sing in page
                val intent = Intent(this@RegistrationActivity, SignInActivity::class.java)
                // Carries the verification mode over so the sign-in screen can continue the same
                // flow.
                intent.putExtra("isAccountVerification", isAccountVerification)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })
        signInButton.setTextColor(textColor)
        findViewById<Button>(R.id.regButton).setBackgroundColor(textColor)
        findViewById<Button>(R.id.regButton).setTextColor(Color.WHITE)
        findViewById<EditText>(R.id.regFullName).setTextColor(textColor)
        findViewById<EditText>(R.id.regEmail).setTextColor(textColor)
        findViewById<PhoneEditText>(R.id.regPhone).setTextColor(textColor)

        // Starts the phone field on the country given by getCountryIso, so numbers typed without a
        // country code are read in that region.
        findViewById<PhoneEditText>(R.id.regPhone).setDefaultCountry(getCountryIso(applicationContext))
        findViewById<PhoneEditText>(R.id.regPhone).setHint(R.string.hint_phone)
        val termsAndConditionsCheckBox = findViewById<CheckBox>(R.id.regCheckBox)
        // The resource string is formatted with RESELLER_NAME as its argument.
        termsAndConditionsCheckBox.text = getString(R.string.terms_and_conditions, RESELLER_NAME)
        findViewById<Button>(R.id.viewTerms).setTextColor(textColor)
        findViewById<Button>(R.id.viewTerms).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(this@RegistrationActivity, TermsActivity::class.java))
            }
        })
        // In update mode the terms and sign-in controls are hidden, and the fields start from the
        // current account values passed in the intent. A missing extra becomes an empty string.
        if(this.isUpdatingAccount) {
            findViewById<Button>(R.id.viewTerms).visibility = View.GONE
            findViewById<CheckBox>(R.id.regCheckBox).visibility = View.GONE
            findViewById<Button>(R.id.sign_in_button).visibility = View.GONE
            findViewById<TextView>(R.id.textAlreadyHaveAccount).visibility = View.GONE
            val currentAccountName = intent.getStringExtra("currentAccountName") ?: ""
            val currentAccountEmail = intent.getStringExtra("currentAccountEmail") ?: ""
            val currentAccountPhoneNumber = intent.getStringExtra("currentAccountPhoneNumber") ?: ""
            findViewById<EditText>(R.id.regFullName).setText(currentAccountName)
            findViewById<EditText>(R.id.regEmail).setText(currentAccountEmail)
            findViewById<PhoneEditText>(R.id.regPhone).setPhoneNumber(currentAccountPhoneNumber)
            findViewById<Button>(R.id.regButton).text = getString(R.string.update_profile)
            findViewById<Button>(R.id.regButton).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    // Disabled before register runs, so repeated taps cannot start several
                    // requests. Each failure path turns it back on.
                    findViewById<Button>(R.id.regButton).isEnabled = false
                    register(view, false)
                    // Assigned after register returns. The coroutine started inside register is
                    // dispatched to the main thread later, so its handlers normally see this
                    // value.
                    homeView = view
                }
            })
        } else {
            findViewById<Button>(R.id.regButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    findViewById<Button>(R.id.regButton).isEnabled = false
                    register(view, true)
                    homeView = view
                }
            })
        }
    }

    // logic behind when the register button is clicked
    private fun register(view: View, isRegistering: Boolean) {
        // get the information the user entered into the fields
        var fullName = findViewById<EditText>(R.id.regFullName).text.toString().trim()
        if(TextUtils.isEmpty(fullName)) {
            val errorMessage = getString(R.string.registration_error_invalid_name)
            showSnackBar(view, errorMessage)
            handleRegistrationAttempt(null)
            return
        }
        // The name is split on single spaces, and the last word becomes the last name. For
        // example, "Ana Maria Lopez" gives first name "Ana Maria" and last name "Lopez". A single
        // word is rejected.
        val fullNameList: MutableList<String> = fullName.split(" ").toMutableList()
        if(fullNameList.size < 2) {
            val errorMessage = getString(R.string.registration_error_invalid_name)
            showSnackBar(view, errorMessage)
            handleRegistrationAttempt(null)
            return
        }
        val lastName: String = fullNameList.removeAt(fullNameList.lastIndex)
        fullName = fullNameList.joinToString(" ")
        email = findViewById<EditText>(R.id.regEmail).text.toString().trim()
        if (!validateEmail(email)) {
            val errorMessage = getString(R.string.registration_error_invalid_email)
            showSnackBar(view, errorMessage)
            handleRegistrationAttempt(null)
            return
        }
        // getPhoneNumber may include a leading "+" and formatting. The digits-only copy is used
        // for the length checks and for the stored value.
        val phoneNumberWithFormatting = findViewById<PhoneEditText>(R.id.regPhone).getPhoneNumber().toString().trim()
        val phoneNumberRegex = Regex("^(?:\\+)")
        val nonNumbersRegex = Regex("[^0-9]")
        val phoneWithoutFormatting = phoneNumberWithFormatting.replace(nonNumbersRegex, "")
        // Rejected only when the phone widget reports the number invalid and the digit count is
        // also outside 10 to 15. Either condition passing is enough to continue.
        if (!findViewById<PhoneEditText>(R.id.regPhone).isValid() && (phoneWithoutFormatting.count() < 10 || phoneWithoutFormatting.count() > 15)) {
            val errorMessage = getString(R.string.registration_error_invalid_phone)
            showSnackBar(view, errorMessage)
            handleRegistrationAttempt(null)
            return
        }
        // Ten digits typed without a leading "+" are treated as a North American number. "(555)
        // 123-4567" becomes "5551234567" and then "+15551234567". Any other input just gets "+"
        // before its digits.
        phoneNumber = if(!phoneNumberRegex.containsMatchIn(phoneNumberWithFormatting) && phoneWithoutFormatting.count() == 10) {
            "+1" + phoneWithoutFormatting
        } else {
            "+$phoneWithoutFormatting"
        }
        val termsAndConditionsCheckBox = findViewById<CheckBox>(R.id.regCheckBox)
        // The terms box is required only for new registrations, since it is hidden in update mode.
        if (isRegistering && !termsAndConditionsCheckBox.isChecked) {
            val errorMessage = getString(R.string.registration_error_accept_terms)
            showSnackBar(view, errorMessage)
            handleRegistrationAttempt(null)
            return
        }
        if (isRegistering && "" != "") {
            val emailCheck = email.split("@")
            if (emailCheck.size < 2) {
                handleNonOrgEmail(false)
                handleRegistrationAttempt(null)
                return
            }
            val restrictedDomain = ""
            if (!restrictedDomain.contains(emailCheck[1].toLowerCase())) {
                handleNonOrgEmail(false)
                handleRegistrationAttempt(null)
                return
            }
        }
        // Create a user object
        val userId =
                if(isRegistering)
                    // Registration sends no id. An update reads the id from the intent under the
                    // user_id resource key, which gives 0 if that extra is absent.
                    null
                else
                    intent.getIntExtra(getString(R.string.user_id), 0)
        // The arguments are positional: the first name or names, the last word as last name, the
        // email and the normalized phone, with the last four left null.
        val user = User(
            userId,
            fullName,
            lastName,
            email,
            phoneNumber,
            null,
            null,
            null,
            null
        )

        // Go through registration/login logic when the register is clicked.
        // Used GlobalScope if user leaves RegistrationActivity, the function continues to run
        // Use Dispatchers.Main because we want the coroutine to run on the main thread.
        // launch returns a job object
        GlobalScope.launch(Dispatchers.Main) {
            // Update results go straight to handleUpdateAccountAttempt, which handles a null
            // result itself.
            if (!isRegistering){
                val apiResultHandler = ApiResultHandler() // create an instance of ApiResultHandler
                val updateAccountInformationResult = apiResultHandler // go through the safeApiCall implementation
                        .safeApiCall({ apiService.checkUpdateAccountDetailsAsync(user).await() }, // parse the json into the data Class
                                "Error Updating Account Information")
                handleUpdateAccountAttempt(updateAccountInformationResult)
                return@launch
            } else {
                val apiResultHandler = ApiResultHandler() // create an instance of ApiResultHandler
                val registrationCheckResult = apiResultHandler // go through the safeApiCall implementation
                        .safeApiCall({ apiService.checkRegistrationDetailsAsync(user).await() }, // parse the json into the data Class
                                "Error Checking Registration Details")

                // When the server says the account already exists and the user should sign in, an
                // explicit message is shown here. A null result re-enables the button silently
                // inside handleRegistrationAttempt.
                if (registrationCheckResult != null && registrationCheckResult.shouldSignIn) {
                    val errorMessage = getString(R.string.registration_error_account_already_exists)
                    showSnackBar(view, errorMessage)
                    handleRegistrationAttempt(null)
                }
                else {
                    handleRegistrationAttempt(registrationCheckResult)
                }
            }
        }
    }

    // Use this function for all the snack bar instances
    fun showSnackBar(view: View, message: String) { // We need the custom message for each instance
        // The "Action" button is given a null listener.
        val snackbar = Snackbar
                .make(view, message, Snackbar.LENGTH_LONG)
                .setAction("Action", null)
        // Change the snackbar background color
        snackbar.view.setBackgroundColor(Color.parseColor(APP_COLOR_EMERGENCY))
        snackbar.show()
    }

    /**
     * Turns the registration check into navigation. Null, failure or sign-in results only
     * re-enable the button. Otherwise the server flags are copied into fields before choosing the
     * mismatched-email dialog or verification.
     */
    fun handleRegistrationAttempt(registrationResult: RegistrationCheck?) {
        // result will have the data class fields in it and we can do conditions with it
        if (registrationResult == null) {
            findViewById<Button>(R.id.regButton).isEnabled = true
            return
        }

        if (!registrationResult.success){
            findViewById<Button>(R.id.regButton).isEnabled = true
            if (this::homeView.isInitialized) {
                val errorMessage = getString(R.string.registration_error_generic)
                showSnackBar(this.homeView, errorMessage)
            }
            return
        }

        if (registrationResult.shouldSignIn){
            findViewById<Button>(R.id.regButton).isEnabled = true
            return
        }
        verifyEmail = registrationResult.verifyEmail
        verificationType = if (verifyEmail) "email" else "phone"
        newAccount = registrationResult.newAccount
        updateEmail = registrationResult.updateEmail
        // A count of 0 matching institutions marks the user as a guest.
        isGuest = registrationResult.matchingInstitutions < 1
        // The email-mismatch dialog takes precedence, and its Continue button repeats the guest
        // check below.
        if(this.updateEmail) {
            nonMatchingEmailAlert()
            return
        }
        if(this.isGuest) {
            // With the default retry value this goes straight on to continueToVerification.
            handleNonOrgEmail()
            return
        }
        continueToVerification()
    }

    @SuppressLint("SetTextI18n")
    fun handleUpdateAccountAttempt(updateAccountCheck: UpdateAccountCheck?) {
        if (updateAccountCheck == null) {
            findViewById<Button>(R.id.regButton).isEnabled = true
            return
        }
        if (!updateAccountCheck.success){
            findViewById<Button>(R.id.regButton).isEnabled = true
            if (this::homeView.isInitialized) {
                val errorMessage = getString(R.string.error_try_later)
                showSnackBar(this.homeView, errorMessage)
            }
            return
        }

        fun determineVerificationType() {
            // Worked cases: email only gives "email" and verifyUpdatedPhone false. Phone only
            // skips the first two branches and gives "phone". Both give "email" with
            // verifyUpdatedPhone true, so the phone is checked afterwards.
            val verifyUpdate = updateAccountCheck.verifyEmail || updateAccountCheck.verifyPhone
            if (verifyUpdate == (updateAccountCheck.verifyPhone && updateAccountCheck.verifyEmail)) {
                verificationType = "email"
                verifyUpdatedPhone = true
            } else if (verifyUpdate == updateAccountCheck.verifyEmail) {
                verificationType = "email"
                verifyUpdatedPhone = false
            } else if (verifyUpdate == updateAccountCheck.verifyPhone) {
                verificationType = "phone"
            }
        }

        determineVerificationType()
        verifyEmail = updateAccountCheck.verifyEmail
        // Every successful update forwards isSignIn as true to the next screen.
        isSignIn = true
        if(!updateAccountCheck.verifyPhone && !updateAccountCheck.verifyEmail) {
            if(this.isUpdatingAccount) { // If changes were made, change the shared preferences to the new changes
                // No dispatcher is given, so this coroutine runs on the default dispatcher. The
                // prefs write and navigation happen even if the activity is gone, and navigation
                // still occurs when the user fetch returns null.
                GlobalScope.launch {
                    val apiResultHandler = ApiResultHandler() // create an instance of ApiResultHandler
                    val updatedUser = apiResultHandler // go through the safeApiCall implementation
                            .safeApiCall({ apiService.getUpdatedUserBySessionAsync().await() }, // parse the json into the data Class
                                    "Error getting session")
                    if(updatedUser != null) { // If the request was successful
                        val sharedPreferences =
                                this@RegistrationActivity.getSharedPreferences(
                                        getString(R.string.preference_file_key),
                                        Context.MODE_PRIVATE
                                )
                        with(sharedPreferences.edit()) {
                            putString(getString(R.string.email), updatedUser.email)
                            // The full name is stored in preferences rebuilt as first and last
                            // name joined by one space, the same form onCreate reads back for
                            // account verification.
                            putString(getString(R.string.full_name), updatedUser.firstName + " " + updatedUser.lastName)
                            apply()
                        }
                    }
                    val intent = Intent(this@RegistrationActivity, MainActivity::class.java)
                    intent.putExtra("gotoProfile", true)
                    // NEW_TASK with CLEAR_TOP clears activities above an existing MainActivity,
                    // and "gotoProfile" carries the request to show the profile.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    this@RegistrationActivity.startActivity(intent)
                }
            }
        } else {
            continueToVerification()
        }
    }

    /**
     * Asks the user to confirm an email the server flagged as different. The dialog cannot be
     * dismissed by back or an outside tap, so one of its two buttons must run.
     */
    private fun nonMatchingEmailAlert() {
        val dialogBuilder = AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.registration_warning_mismatched_email))
                .setPositiveButton(getString(R.string.continue_text), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        // Continuing repeats the guest check from handleRegistrationAttempt,
                        // because that check was skipped while the dialog was showing.
                        if(isGuest) {
                            handleNonOrgEmail()
                        }
                        else {
                            continueToVerification()
                        }
                    }
                })
                .setNegativeButton(getString(R.string.registration_choose_different_email), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        // Choosing a different email re-enables the button so the form can be
                        // submitted again.
                        findViewById<Button>(R.id.regButton).isEnabled = true
                    }
                })
                .create()
        dialogBuilder.setCancelable(false)
        dialogBuilder.setCanceledOnTouchOutside(false)
        dialogBuilder.show()
    }

    private fun createTermsAndConditionsSpan(checkbox: CheckBox) {
        val termsText: String = getString(R.string.terms_and_conditions)

        val ss = SpannableString(termsText)

        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@RegistrationActivity, TermsActivity::class.java))
            }
        }
        // The span covers characters 64 to 84 of the string. setSpan throws
        // IndexOutOfBoundsException if the text is shorter than 84 characters.
        ss.setSpan(clickableSpan, 64, 84, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        checkbox.text = ss
        checkbox.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * With retry true, which is the default, no dialog is shown and verification starts. With
     * false, a non-cancelable dialog offers guest continuation or a different email.
     */
    private fun handleNonOrgEmail(retry: Boolean = true) {
        if(retry) { // Skip the dialog and go straight to verification
            continueToVerification()
            return
        }
        val dialogBuilder = AlertDialog.Builder(this)
                .setTitle(getString(R.string.registration_error_organization_not_found_title))
                .setMessage(getString(R.string.registration_error_organization_not_found))
                .setPositiveButton("Continue as guest", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        // This is the only path here that passes true, so it is the only one that
                        // opens GuestActivity.
                        continueToVerification(true)
                    }
                })
                .setNegativeButton(getString(R.string.registration_choose_different_email), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        findViewById<Button>(R.id.regButton).isEnabled = true
                    }
                })
                .create()
        dialogBuilder.setCancelable(false)
        dialogBuilder.setCanceledOnTouchOutside(false)
        dialogBuilder.show()
    }

    /**
     * The parameter shadows the field. It only chooses GuestActivity or VerificationActivity,
     * while the "isGuest" extra always comes from the field.
     */
    private fun continueToVerification(isGuest: Boolean = false) {
        val intent: Intent = if(isGuest)
            Intent(this@RegistrationActivity, GuestActivity::class.java)
        else
            Intent(this@RegistrationActivity, VerificationActivity::class.java)
        // The update extras are added only in update mode, so registration screens never receive
        // "verifyUpdatedPhone".
        if(this.isUpdatingAccount) {
            intent.putExtra("isUpdatingAccount", true)
            intent.putExtra("verifyUpdatedPhone", verifyUpdatedPhone)
        }
        intent.putExtra("verifyEmail", verifyEmail)
        intent.putExtra("newAccount", newAccount)
        intent.putExtra("isGuest", this.isGuest)
        intent.putExtra("updateEmail", updateEmail)
        intent.putExtra("verificationType", verificationType)
        intent.putExtra("isSignIn", isSignIn)
        intent.putExtra("phoneNumber", phoneNumber)
        intent.putExtra("email", email)
        startActivity(intent)
        // Re-enabled after starting the next screen, so the form works again if the user comes
        // back.
        findViewById<Button>(R.id.regButton).isEnabled = true
    }

    /**
     * Back closes the screen only in update mode. Otherwise it does nothing, because super is
     * never called.
     */
    override fun onBackPressed() {
        if(intent.getBooleanExtra("isUpdatingAccount", false)) {
            finish()
        }
    }
}
