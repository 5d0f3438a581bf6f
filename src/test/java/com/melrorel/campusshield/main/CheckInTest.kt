/*
 * Checks that a refreshed push token, given to MyFirebaseMessagingService through onNewToken, is
 * saved in the preferences and sent to the backend as a check-in only while both an auth token and
 * an institution id are present.
 */
package com.melrorel.campusshield.main

import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.R
import com.melrorel.campusshield.firebase.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import stubs.backend.StandInBackend
import stubs.backend.User

class CheckInTest : AppCase() {

    private fun newToken(token: String) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken(token)

    /**
     * Reads the PushToken field of every check-in the backend has recorded for this user, in
     * arrival order.
     */
    private fun pushTokensCheckedIn(user: User) = StandInBackend.inspect { user.checkIns.map { it["PushToken"] } }

    @Test
    fun aRefreshedPushTokenIsStoredAndCheckedIn() {
        val user = signedIn()
        newToken("push-token-1")
        assertEquals("push-token-1", prefs.getString(key(R.string.firebase_token), null))
        until { pushTokensCheckedIn(user).isNotEmpty() }
        val checkIn = StandInBackend.inspect { user.checkIns.single() }
        assertEquals("push-token-1", checkIn["PushToken"])
        assertEquals("4.0.11", checkIn["AppVersion"])
        assertEquals(157, (checkIn["MobileInstitutionId"] as Number).toInt())
        assertEquals("Test phone", checkIn["DeviceName"])
    }

    @Test
    fun noCheckInWithoutAnAuthTokenOrAnInstitution() {
        val user = signedIn()
        prefs.edit().remove(key(R.string.mobile_auth_token)).commit()
        newToken("push-token-2")
        prefs.edit().putString(key(R.string.mobile_auth_token), user.token).putInt(key(R.string.institution_id), 0).commit()
        newToken("push-token-3")
        // The token is saved even though neither it nor the token before it could check in.
        assertEquals("push-token-3", prefs.getString(key(R.string.firebase_token), null))
        // With both back, the next token checks in, and it is the only one that did.
        prefs.edit().putInt(key(R.string.institution_id), 157).commit()
        newToken("push-token-4")
        until { pushTokensCheckedIn(user).isNotEmpty() }
        // Waits past the first check-in so that any late check-in from tokens 2 or 3 would show up
        // in the list below.
        settle()
        assertEquals(listOf("push-token-4"), pushTokensCheckedIn(user))
    }
}
