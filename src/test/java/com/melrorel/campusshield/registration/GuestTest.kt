/*
 * Exercises GuestActivity with the extras of a new guest who verifies by phone. A guest code that
 * StandInBackend issues for institution 157 stores that institution in prefs. It also starts
 * VerificationActivity with the guest flag, the verification type and the phone number passed on.
 * A refused code shows the token-mismatch message, empties the hidden PIN input, leaves no
 * institution in prefs and starts no verification.
 */
package com.melrorel.campusshield.registration

import android.content.Intent
import android.widget.EditText
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.StandInBackend

class GuestTest : AppCase() {

    /** GuestActivity as RegistrationActivity.continueToVerification(true) starts it. */
    private fun guestScreen(): GuestActivity = launch(Intent(app, GuestActivity::class.java)
        .putExtra("verifyEmail", false).putExtra("newAccount", true).putExtra("isGuest", true)
        .putExtra("updateEmail", false).putExtra("verificationType", "phone").putExtra("isSignIn", false)
        .putExtra("phoneNumber", "+15555550160").putExtra("email", "drew@elsewhere.org"))

    @Test
    fun theGuestCodeJoinsItsInstitutionAndVerificationFollows() {
        val guest = guestScreen()
        enterPin(guest, R.id.pinView, StandInBackend.guestCode(157)!!)
        val next = awaitStarted(VerificationActivity::class.java)
        // The institution comes from the code itself; the screen's extras name none.
        assertEquals(157, prefs.getInt(key(R.string.institution_id), 0))
        assertTrue(next.getBooleanExtra("isGuest", false))
        assertEquals("phone", next.getStringExtra("verificationType"))
        assertEquals("+15555550160", next.getStringExtra("phoneNumber"))
    }

    @Test
    fun aWrongGuestCodeIsRefused() {
        val guest = guestScreen()
        enterPin(guest, R.id.pinView, "000000")
        until { screenText(guest).contains(app.getString(R.string.verification_error_token_mismatch)) }
        assertEquals("", guest.findViewById<EditText>(R.id.hiddenInput).text.toString())
        assertFalse(prefs.contains(key(R.string.institution_id)))
        // startedSince reads every start still recorded, so no VerificationActivity may appear
        // among them.
        assertFalse(VerificationActivity::class.java.name in startedSince())
    }
}
