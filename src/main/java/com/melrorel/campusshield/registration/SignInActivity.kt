/*
 * Runs a phone-number sign-in screen. The same screen can be relabelled for verifying an existing
 * account. Tapping sign-in disables the button and runs register on the IO dispatcher. register
 * reduces the entered number to digits with a leading plus and sends it to the sign-in API. On
 * success the screen opens VerificationActivity with that number; on failure a snackbar explains
 * why. The phoneNumber field carries the normalized number from register to the intent, so the
 * intent must be built only after register has returned.
 */
package com.melrorel.campusshield.registration

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.lamudi.phonefield.PhoneEditText
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.getCountryIso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignInActivity : AppCompatActivity() {

    private val apiService = MelroRelApiService.getMelroRelApi()
    /**
     * Stays empty until register accepts a number, and is then read by the sign-in click handler.
     */
    private var phoneNumber: String = ""
    private var isAccountVerification: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        // Extras are null when the activity starts without any, in which case the verification
        // flag stays false.
        val extras = intent.extras
        if (extras != null) {
            isAccountVerification = extras.getBoolean("isAccountVerification", false)
        }

        if (isAccountVerification) {
            val btnRegister = findViewById<Button>(R.id.registerButton)
            btnRegister.text = getString(R.string.verify_account)

            val textNewToApp = findViewById<TextView>(R.id.textNewToApp)
            textNewToApp.text = getString(R.string.updating_question, "FrogShield")


            val textAlreadyHaveAccount = findViewById<TextView>(R.id.textAlreadyRegistered)
            textAlreadyHaveAccount.text =  getString(R.string.already_verified_alt)

        } else {
            val textNewToApp = findViewById<TextView>(R.id.textNewToApp)
            textNewToApp.text = getString(R.string.new_question, "FrogShield")
        }

        // This button only closes the screen with a fade, returning to whatever started it.
        findViewById<Button>(R.id.registerButton).setOnClickListener {
            finish()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        findViewById<Button>(R.id.registerButton).setTextColor(Color.parseColor(APP_COLOR_PRIMARY));

        findViewById<PhoneEditText>(R.id.phone).setTextColor(Color.parseColor(APP_COLOR_PRIMARY));
        findViewById<PhoneEditText>(R.id.phone).setDefaultCountry(getCountryIso(applicationContext));
        findViewById<PhoneEditText>(R.id.phone).setHint(R.string.hint_phone)

        val btnSignIn = findViewById<Button>(R.id.buttonSignIn)
        btnSignIn.setBackgroundColor(Color.parseColor(APP_COLOR_PRIMARY));
        btnSignIn.setTextColor(Color.WHITE);

        btnSignIn.setOnClickListener { view ->
            btnSignIn.isEnabled = false
            GlobalScope.launch(Dispatchers.Main) {
                val isSuccess = withContext(Dispatchers.IO) {
                    register(view)
                }
                if(isSuccess){
                    btnSignIn.isEnabled = true
                    val intent = Intent(view.context, VerificationActivity::class.java)
                    intent.putExtra("verificationType", "phone")
                    intent.putExtra("isSignIn", true)
                    intent.putExtra("phoneNumber", phoneNumber)
                    startActivity(intent)
                }else{
                    btnSignIn.isEnabled = true
                }
            }
        }
    }

    /**
     * Returns true only when the API answers with success; a rejected number or a null response
     * returns false.
     */
    suspend fun register(view: View): Boolean {
        val editPhone = findViewById<PhoneEditText>(R.id.phone)
        // Removes every non-digit, including a leading plus, not just spaces and hyphens.
        val regexSpacesHyphens = "[^0-9]".toRegex()
        val regexLeadingPlus = Regex("^(?:\\+)")

        val rawParsedPhoneNumber = editPhone.phoneNumber.toString()
        val trimmedPhoneNumber = rawParsedPhoneNumber.trim()

        // For example, "+1 (555) 123-4567" becomes "15551234567", with 11 digits.
        var codedPhoneNumber = regexSpacesHyphens.replace(trimmedPhoneNumber, "");

        // A number is rejected only when the field reports it invalid and its digit count is also
        // outside 10 to 15. So a 12-digit number the field rejects still passes here.
        if(!editPhone.isValid && (codedPhoneNumber.count() < 10 || codedPhoneNumber.count() > 15)){
            showSnackBar(view, getString(R.string.registration_error_invalid_phone))
            return false;
        }else{
            //ten digits without a leading + are taken as a number with country code 1
            if(!trimmedPhoneNumber.contains(regexLeadingPlus) && codedPhoneNumber.count() == 10){
                //the API expects E.164 format, with + in front
                codedPhoneNumber = "+1" + codedPhoneNumber
            }else{
                //the API expects E.164 format, with + in front
                codedPhoneNumber = '+'+codedPhoneNumber
            }
        }

        // Stored before the API call so the click handler can pass it on once register returns.
        phoneNumber = codedPhoneNumber

        val safeApiResultHandler = ApiResultHandler()
        val basicResponse = safeApiResultHandler.safeApiCall(
            call = {apiService.signInRequestAsync(phoneNumber).await()},
            errorMessage = "Error Checking Registration Details"
        )

        // A null result is treated the same as an unsuccessful response, both showing the
        // not-found message.
        if (basicResponse == null || !basicResponse.success) {
            showSnackBar(view, getString(R.string.registration_error_account_not_found))
        }

        return basicResponse?.success ?: false

    }

    /**
     * Shows a long snackbar on the emergency colour; its action has no listener, so tapping it
     * does nothing beyond the default dismissal.
     */
    private fun showSnackBar(view: View, str: String){
        val snackbar = Snackbar.make(view, str, Snackbar.LENGTH_LONG)
            .setAction("Action", null)
        snackbar.view.setBackgroundColor(Color.parseColor(APP_COLOR_EMERGENCY))
        snackbar.show()
    }
}
