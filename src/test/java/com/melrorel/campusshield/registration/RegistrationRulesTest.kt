/*
 * Checks that RegistrationActivity refuses what it cannot register. A one-word name, an email with
 * no @, a five-digit phone number and unticked terms each bring their own error and leave the
 * button enabled. None of them sends a checkregistrationdetails request. Details belonging to an
 * existing account bring the already-exists error and start no verification.
 */
package com.melrorel.campusshield.registration

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RegistrationRulesTest : AppCase() {

    @Test
    fun theFormRefusesWhatItCannotRegister() {
        val form = launch<RegistrationActivity>()
        // All four inputs are rewritten on every attempt, so earlier values never carry over into
        // the next one.
        fun attempt(name: String, email: String, phone: String, terms: Boolean, message: Int) {
            form.findViewById<EditText>(R.id.regFullName).setText(name)
            form.findViewById<EditText>(R.id.regEmail).setText(email)
            form.findViewById<EditText>(R.id.regPhone).setText(phone)
            form.findViewById<CheckBox>(R.id.regCheckBox).isChecked = terms
            form.findViewById<Button>(R.id.regButton).performClick()
            until { screenText(form).contains(app.getString(message)) }
            assertTrue(form.findViewById<Button>(R.id.regButton).isEnabled)
        }
        // Marked before the four invalid attempts, so only their requests are listed.
        val watch = RequestWatch()
        attempt("Robin", "robin@example.edu", "+15555550190", true, R.string.registration_error_invalid_name)
        attempt("Robin Ellis", "robin.example.edu", "+15555550190", true, R.string.registration_error_invalid_email)
        attempt("Robin Ellis", "robin@example.edu", "12345", true, R.string.registration_error_invalid_phone)
        attempt("Robin Ellis", "robin@example.edu", "+15555550190", false, R.string.registration_error_accept_terms)
        assertFalse("/mobile/checkregistrationdetails" in watch.paths())

        // Details an account already has: sign in instead.
        val user = existingUser()
        attempt("Jordan Lee", user.email, user.phone, true, R.string.registration_error_account_already_exists)
        settle()
        assertFalse(VerificationActivity::class.java.name in startedSince())
    }
}
