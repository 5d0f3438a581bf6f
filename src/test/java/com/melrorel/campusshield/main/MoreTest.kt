/*
 * Opens the More page from the bottom navigation. Checks that it shows the app version and that
 * its invite button starts a share intent with a fixed subject and a text that holds both store
 * links.
 */
package com.melrorel.campusshield.main

import android.content.Intent
import android.view.View
import com.melrorel.campusshield.APP_STORE_URL
import com.melrorel.campusshield.PLAY_STORE_URL
import com.melrorel.campusshield.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MoreTest : ShellCase() {

    @Test
    fun inviteSharesThisAppWithItsStoreLinksAndTheVersionShows() {
        started()
        val main = home()
        val more = navigate(main, R.id.navigation_more)
        assertTrue(texts(more.requireView()).contains("Version 4.0.11"))
        // Empties the started-activity queue so that nextStarted returns the share intent itself.
        drainStarted()
        more.requireView().findViewById<View>(R.id.manageContacts).performClick()
        val share = nextStarted()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Join me on CampusAlert", share.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("I use CampusAlert") && text.contains(PLAY_STORE_URL) && text.contains(APP_STORE_URL))
    }
}
