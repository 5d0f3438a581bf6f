package com.melrorel.campusshield.firebase

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.featureOverlays.NotificationOverlayFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.MassNote
import stubs.backend.StandInBackend
import stubs.backend.State
import java.time.Duration

class InboxTest : AppCase() {
    /** A note the operator sent a moment ago. */
    private fun sent(subject: String, body: String, safetyPolling: Boolean): MassNote = StandInBackend.inspect { s ->
        MassNote(s.nextId(), 157, subject, body, safetyPolling, State.isoAgo(0)).also { s.institutions[157]!!.notes += it }
    }

    /** MainActivity fetches the missed notes into Room; the Notifications page lists them, newest first. */
    private fun openFromInbox(note: MassNote): NotificationOverlayFragment {
        val main = launch<MainActivity>()
        until { storedNotes().any { it.notificationId == note.id } }
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        // The page shows the notes it read once its 500 ms poll on the phone's clock finds them, so that clock moves on here.
        val row = storedNotes().indexOfFirst { it.notificationId == note.id }
        until {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            val list = main.findViewById<RecyclerView>(R.id.notificationsRecycler)
            list?.adapter?.itemCount == storedNotes().size && list.findViewHolderForAdapterPosition(row) != null
        }
        clickRow(main.findViewById(R.id.notificationsRecycler), row)
        var overlay: NotificationOverlayFragment? = null
        until {
            overlay = main.supportFragmentManager.findFragmentById(R.id.featureOverlay) as? NotificationOverlayFragment
            overlay?.view != null
        }
        return overlay!!
    }

    @Test
    fun openingANoteMarksItsRowViewedAndSendsTheReceipt() {
        val user = signedInWithSettings()
        val note = sent("Water main", "Water is off in North Dorms until 3 pm.", false)
        val detail = openFromInbox(note).requireView()

        assertEquals("Water is off in North Dorms until 3 pm.", detail.findViewById<TextView>(R.id.notificationMessage).text.toString())
        until { storedNotes().single { it.notificationId == note.id }.viewed }
        until { StandInBackend.inspect { user.id in note.receipts } }
        assertTrue(storedNotes().filter { it.notificationId != note.id }.none { it.viewed })

        // Close sits above the slider, off the header that has its colour, and closes the note.
        val close = detail.findViewById<View>(R.id.closeNotificationOverlay)
        val (closeAt, headerAt) = IntArray(2).also { close.getLocationOnScreen(it) } to
            IntArray(2).also { detail.findViewById<View>(R.id.headerNotificationOverlay).getLocationOnScreen(it) }
        assertTrue(close.isShown && closeAt[1] + close.height <= headerAt[1])
        close.performClick()
        until { !detail.isShown }

        // After the receipt's mass-note-change, the user leaves the app and comes back: each note is listed once.
        settle()
        val main = opened.single().pause().stop().restart().resume().get()
        settle()
        assertEquals(storedNotes().size, main.findViewById<RecyclerView>(R.id.notificationsRecycler).adapter!!.itemCount)
    }

    @Test
    fun aSafetyPollAnswerReachesTheHubAndAnArchivedPollCloses() {
        val user = signedInWithSettings()
        val poll = sent("Severe weather", "A tornado warning is in effect. Are you safe?", true)
        val detail = openFromInbox(poll).requireView()
        val safe = detail.findViewById<View>(R.id.imSafeButton)
        until { safe.isShown }

        safe.performClick()
        until { StandInBackend.inspect { poll.responses[user.email.lowercase()]?.get("status") == "safe" } }
        until { detail.findViewById<View>(R.id.safetyPollingFeedbackText).isShown }
        assertTrue(texts(detail).any { it.startsWith(key(R.string.im_safe_response_thanks)) })
        assertFalse(safe.isShown)

        StandInBackend.archiveSafetyPoll(poll.id)
        until { detail.findViewById<View>(R.id.safetyPollingClosedHeader).isShown }
    }
}
