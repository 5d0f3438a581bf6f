/*
 * Drives RegistrationActivity in its account-update mode. updateForm signs a user in and gives
 * them the same phone number in StandInBackend and in prefs. It then launches the form with extras
 * built from prefs. A changed name is saved at once: MainActivity starts with gotoProfile, and
 * both the backend's last name and the stored full name change. A changed email goes through
 * VerificationActivity instead. The backend record takes the new address only after the sent code
 * is entered, and prefs take it only once InstitutionActivity has handed on to
 * NotificationListsActivity.
 */
package com.melrorel.campusshield.registration

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.backend.StandInBackend
import stubs.backend.User

class AccountUpdateTest : AppCase() {

    /** A signed-in user on the form that ProfileFragment's "update account" opens, with its extras. */
    private fun updateForm(): Pair<User, RegistrationActivity> {
        val user = signedIn()
        // A phone number of ten digits or more, as the form accepts.
        val phone = "+1555${user.id}034"
        // The number is written to both sides so that the phone extra, read back from prefs below,
        // matches the backend's account.
        StandInBackend.inspect { user.phone = phone }
        prefs.edit().putString(key(R.string.phone), phone).commit()
        val intent = Intent(app, RegistrationActivity::class.java)
            .putExtra("isUpdatingAccount", true)
            .putExtra("currentAccountName", prefs.getString(key(R.string.full_name), ""))
            .putExtra("currentAccountEmail", prefs.getString(key(R.string.email), ""))
            .putExtra("currentAccountPhoneNumber", prefs.getString(key(R.string.phone), ""))
            .putExtra(key(R.string.user_id), prefs.getInt(key(R.string.user_id), 0))
        return user to launch(intent)
    }

    @Test
    fun aNewNameIsSavedAndTheProfileShows() {
        val (user, form) = updateForm()
        form.findViewById<EditText>(R.id.regFullName).setText("Casey Morgan")
        form.findViewById<Button>(R.id.regButton).performClick()
        val next = awaitStarted(MainActivity::class.java)
        assertTrue(next.getBooleanExtra("gotoProfile", false))
        // The backend holds the name split, so the last word of "Casey Morgan" has to arrive as
        // the last name.
        assertEquals("Morgan", StandInBackend.inspect { user.lastName })
        assertEquals("Casey Morgan", prefs.getString(key(R.string.full_name), null))
    }

    @Test
    fun aNewEmailIsKeptOnlyOnceVerified() {
        val (user, form) = updateForm()
        val email = "casey.${user.id}@mail.example.edu"
        form.findViewById<EditText>(R.id.regEmail).setText(email)
        form.findViewById<Button>(R.id.regButton).performClick()
        val started = awaitStarted(VerificationActivity::class.java)
        assertTrue(started.getBooleanExtra("isUpdatingAccount", false))
        val verification = open(VerificationActivity::class.java, started)
        until { StandInBackend.lastSentCode(email) != null }
        // Until the code is entered, the backend still holds the old address.
        assertNotEquals(email, StandInBackend.inspect { user.email })
        enterPin(verification, R.id.pinView, StandInBackend.lastSentCode(email)!!)

        val next = awaitStarted(InstitutionActivity::class.java)
        assertTrue(next.getBooleanExtra("isUpdatingAccount", false))
        assertEquals(email, StandInBackend.inspect { user.email })
        val institution = open(InstitutionActivity::class.java, next)
        clickRow(institution.findViewById(R.id.institutionRecycler), 0)
        institution.findViewById<Button>(R.id.institutionButton).performClick()
        awaitStarted(NotificationListsActivity::class.java)
        // Prefs lag the backend: the address reaches them only after the institution step.
        assertEquals(email, prefs.getString(key(R.string.email), null))
    }
}
