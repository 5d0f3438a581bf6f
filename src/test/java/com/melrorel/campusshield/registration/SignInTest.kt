/*
 * Covers SignInActivity. A known phone number opens VerificationActivity in sign-in mode, and the
 * code StandInBackend sent restores the account through a getuserbysession request. After an
 * institution is chosen, prefs hold that account's id, email and token. An unknown number shows
 * account-not-found and leaves the button enabled. A malformed number shows the invalid-phone
 * error, with no signinrequest sent and no verification started.
 */
package com.melrorel.campusshield.registration

import android.widget.Button
import android.widget.EditText
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.MelroRelApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.backend.StandInBackend

class SignInTest : AppCase() {

    private fun signIn(phone: String): SignInActivity {
        // A new process holds no token: the stand-in knows who signs in by the session alone.
        MelroRelApiService.configureMobileAuthToken("")
        val signIn = launch<SignInActivity>()
        signIn.findViewById<EditText>(R.id.phone).setText(phone)
        signIn.findViewById<Button>(R.id.buttonSignIn).performClick()
        return signIn
    }

    @Test
    fun signingInVerifiesThePhoneAndRestoresTheAccount() {
        val user = existingUser()
        signIn(user.phone)
        val started = awaitStarted(VerificationActivity::class.java)
        assertTrue(started.getBooleanExtra("isSignIn", false))
        // Marked before VerificationActivity opens, so the requestverification seen next is made
        // by that screen.
        val watch = RequestWatch()
        val verification = open(VerificationActivity::class.java, started)
        until { "/mobile/requestverification" in watch.paths() }
        enterPin(verification, R.id.pinView, StandInBackend.lastSentCode(user.phone)!!)

        val institution = open(InstitutionActivity::class.java)
        // The account is fetched by session once the code is accepted, before any institution is
        // chosen.
        assertTrue("/mobile/getuserbysession" in watch.paths())
        clickRow(institution.findViewById(R.id.institutionRecycler), 0)
        institution.findViewById<Button>(R.id.institutionButton).performClick()
        awaitStarted(NotificationListsActivity::class.java)
        assertEquals(user.id, prefs.getInt(key(R.string.user_id), 0))
        assertEquals(user.email, prefs.getString(key(R.string.email), null))
        assertEquals(StandInBackend.inspect { user.token }, prefs.getString(key(R.string.mobile_auth_token), null))
    }

    @Test
    fun anUnknownOrInvalidNumberIsRefused() {
        val signIn = signIn("+14445550199")
        until { screenText(signIn).contains(app.getString(R.string.registration_error_account_not_found)) }
        assertTrue(signIn.findViewById<Button>(R.id.buttonSignIn).isEnabled)

        // Marked after the refused number, so only the malformed attempt's requests are listed.
        val watch = RequestWatch()
        signIn.findViewById<EditText>(R.id.phone).setText("12345")
        signIn.findViewById<Button>(R.id.buttonSignIn).performClick()
        until { screenText(signIn).contains(app.getString(R.string.registration_error_invalid_phone)) }
        // Settling lets a late request or start appear before their absence is asserted.
        settle()
        assertFalse("/mobile/signinrequest" in watch.paths())
        assertFalse(VerificationActivity::class.java.name in startedSince())
    }
}
