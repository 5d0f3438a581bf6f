/*
 * Follows a new user through registration. The form is filled and submitted, then
 * VerificationActivity takes the email code followed by the phone code that StandInBackend records
 * as sent, and InstitutionActivity opens. Choosing the first institution stores the login flag,
 * institution 157, the account's token and its id in prefs. The settings and logo stored with that
 * choice equal those app.getInstitutionSettings stores on its own. Further tests check that
 * MainActivity sends a logged-out start to registration, and that a wrong email code neither sends
 * a phone code nor marks the email verified.
 */
package com.melrorel.campusshield.registration

import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PinFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.backend.StandInBackend

class RegistrationTest : AppCase() {

    private fun register(email: String, phone: String): RegistrationActivity {
        val registration = launch<RegistrationActivity>()
        registration.findViewById<EditText>(R.id.regFullName).setText("Robin Ellis")
        registration.findViewById<EditText>(R.id.regEmail).setText(email)
        registration.findViewById<EditText>(R.id.regPhone).setText(phone)
        registration.findViewById<CheckBox>(R.id.regCheckBox).isChecked = true
        registration.findViewById<Button>(R.id.regButton).performClick()
        return registration
    }

    /**
     * Sets the PIN fragment's hidden input and fires Done on it, as the keyboard's action key
     * would.
     */
    private fun enterCode(verification: VerificationActivity, code: String) {
        val pin = verification.supportFragmentManager.findFragmentById(R.id.pinView) as PinFragment
        val input = pin.requireView().findViewById<EditText>(R.id.hiddenInput)
        input.setText(code)
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /** Registration up to the institution choice, with the codes the stand-in "sent". */
    private fun verifiedNewUser(email: String, phone: String): InstitutionActivity {
        register(email, phone)
        val verification = open(VerificationActivity::class.java)
        until { StandInBackend.lastSentCode(email) != null }
        enterCode(verification, StandInBackend.lastSentCode(email)!!)
        // The phone code is awaited only once the email code is in, because the phone is sent its
        // code after the email is verified.
        until { StandInBackend.lastSentCode(phone) != null }
        enterCode(verification, StandInBackend.lastSentCode(phone)!!)
        return open(InstitutionActivity::class.java)
    }

    @Test
    fun theLaunchGateSendsSomeoneNotLoggedInToRegistration() {
        launch<MainActivity>()
        awaitStarted(RegistrationActivity::class.java)
    }

    @Test
    fun registeringVerifiesTheEmailThenThePhone() {
        verifiedNewUser("robin@example.edu", "+15555550123")
        assertTrue(StandInBackend.inspect { s -> s.sessions.values.any { it.complete } })
    }

    @Test
    fun choosingTheInstitutionLogsTheUserIn() {
        val institution = verifiedNewUser("sam@example.edu", "+15555550124")
        val list = institution.findViewById<RecyclerView>(R.id.institutionRecycler)
        // Row 0 is the institution with id 157, as the prefs check below expects.
        clickRow(list, 0)
        institution.findViewById<Button>(R.id.institutionButton).performClick()
        val next = awaitStarted(NotificationListsActivity::class.java)
        assertTrue(next.getBooleanExtra("isFromRegistration", false))
        assertTrue(prefs.getBoolean(key(R.string.is_logged_in), false))
        assertEquals(157, prefs.getInt(key(R.string.institution_id), 0))
        val token = prefs.getString(key(R.string.mobile_auth_token), null)
        val user = StandInBackend.inspect { s -> s.users.single { it.email == "sam@example.edu" } }
        assertEquals(user.token, token)
        assertEquals(user.id, prefs.getInt(key(R.string.user_id), 0))

        // The onboarding screens follow the chosen institution: its settings and logo are stored as the app's start stores them.
        val chosen = listOf(R.string.institution_settings, R.string.institution_logo_url).map { prefs.getString(key(it), null) }
        // With the stored values kept in chosen, they are removed, and the app's own fetch has to
        // write the same ones back.
        prefs.edit().remove(key(R.string.institution_settings)).remove(key(R.string.institution_logo_url)).commit()
        app.getInstitutionSettings()
        until { prefs.contains(key(R.string.institution_settings)) }
        assertEquals(chosen, listOf(R.string.institution_settings, R.string.institution_logo_url).map { prefs.getString(key(it), null) })
    }

    @Test
    fun aWrongCodeIsRefusedAndNothingGoesOn() {
        register("lee@example.edu", "+15555550125")
        val verification = open(VerificationActivity::class.java)
        until { StandInBackend.lastSentCode("lee@example.edu") != null }
        enterCode(verification, "000000")
        settle(1000)
        // No phone code was sent, since the phone step starts only after the email is verified.
        assertEquals(null, StandInBackend.lastSentCode("+15555550125"))
        assertFalse(StandInBackend.inspect { s -> s.sessions.values.any { "lee@example.edu" in it.verified } })
    }
}
