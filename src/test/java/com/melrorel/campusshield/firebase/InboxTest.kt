package com.melrorel.campusshield.firebase

import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.featureOverlays.NotificationOverlayFragment
import com.melrorel.campusshield.features.SubmitTipActivity
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.Notification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.MassNote
import stubs.backend.StandInBackend
import stubs.backend.State
import java.time.Duration

/**
 * Notes in the app's inbox: fetched, listed, opened, answered.
 */
class InboxTest : AppCase() {
    /** A note the operator sent a moment ago. */
    private fun sent(subject: String, body: String, safetyPolling: Boolean): MassNote = StandInBackend.inspect { s ->
        MassNote(s.nextId(), 157, subject, body, safetyPolling, State.isoAgo(0)).also { s.institutions[157]!!.notes += it }
    }

    /** The count on the Notifications tab (none when it shows no badge). */
    private fun badge(main: MainActivity) =
        main.findViewById<BottomNavigationView>(R.id.nav_view).getBadge(R.id.navigation_notifications)?.number ?: 0

    /** MainActivity fetches the missed notes into Room and counts the unread ones on its tab; the Notifications page lists them, newest first. */
    private fun openFromInbox(id: Int): NotificationOverlayFragment {
        val main = launch<MainActivity>()
        // Waits until the note is stored and the badge counts every unread row.
        until { storedNotes().any { it.notificationId == id } && badge(main) == storedNotes().count { !it.viewed } }
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        // The page shows the notes it read once its 500 ms poll on the phone's clock finds them, so that clock moves on here.
        val row = storedNotes().indexOfFirst { it.notificationId == id }
        until {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            val list = main.findViewById<RecyclerView>(R.id.notificationsRecycler)
            // The row must be laid out to have a view holder to click.
            list?.adapter?.itemCount == storedNotes().size && list.findViewHolderForAdapterPosition(row) != null
        }
        clickRow(main.findViewById(R.id.notificationsRecycler), row)
        var overlay: NotificationOverlayFragment? = null
        // The overlay is added after the click; its view exists once it has been created.
        until {
            overlay = main.supportFragmentManager.findFragmentById(R.id.featureOverlay) as? NotificationOverlayFragment
            overlay?.view != null
        }
        return overlay!!
    }

    @Test
    fun openingANoteMarksItsRowViewedAndSendsTheReceipt() {
        val user = signedInWithSettings()
        // Each link becomes one link where it stands, a repeated one and one that begins another too.
        val status = "https://status.example.edu/water"
        // The status link appears twice on its own and once as the start of a longer link.
        val body = "Water is off in North Dorms until 3 pm. $status $status/north $status"
        val note = sent("Water main", body, false)
        val detail = openFromInbox(note.id).requireView()

        val shown = detail.findViewById<TextView>(R.id.notificationMessage).text as Spanned
        assertEquals(body, shown.toString())
        // Three links in the order they appear; the longer one is not cut at the shorter.
        assertEquals(listOf(status, "$status/north", status), shown.getSpans(0, shown.length, URLSpan::class.java).map { it.url })
        until { storedNotes().single { it.notificationId == note.id }.viewed }
        until { StandInBackend.inspect { user.id in note.receipts } }
        // Only the opened note turns viewed.
        assertTrue(storedNotes().filter { it.notificationId != note.id }.none { it.viewed })
        until { badge(opened.single().get() as MainActivity) == storedNotes().count { !it.viewed } }

        // Close sits above the slider, off the header that has its colour, and closes the note.
        val close = detail.findViewById<View>(R.id.closeNotificationOverlay)
        val (closeAt, headerAt) = IntArray(2).also { close.getLocationOnScreen(it) } to
            IntArray(2).also { detail.findViewById<View>(R.id.headerNotificationOverlay).getLocationOnScreen(it) }
        // Close ends at or above the header's top edge.
        assertTrue(close.isShown && closeAt[1] + close.height <= headerAt[1])
        close.performClick()
        until { !detail.isShown }

        // After the receipt's mass-note-change, the user leaves the app and comes back: each note is listed once.
        settle()
        // A full leave and return: pause, stop, restart and resume.
        val main = opened.single().pause().stop().restart().resume().get()
        settle()
        // Reloading after the receipt adds no second row for any note.
        assertEquals(storedNotes().size, main.findViewById<RecyclerView>(R.id.notificationsRecycler).adapter!!.itemCount)
    }

    @Test
    fun aSafetyPollAnswerReachesTheHubAndAnArchivedPollCloses() {
        val user = signedInWithSettings()
        val poll = sent("Severe weather", "A tornado warning is in effect. Are you safe?", true)
        val detail = openFromInbox(poll.id).requireView()
        val safe = detail.findViewById<View>(R.id.imSafeButton)
        until { safe.isShown }

        safe.performClick()
        // Poll answers are keyed by the user's lowercased email.
        until { StandInBackend.inspect { poll.responses[user.email.lowercase()]?.get("status") == "safe" } }
        until { detail.findViewById<View>(R.id.safetyPollingFeedbackText).isShown }
        assertTrue(texts(detail).any { it.startsWith(key(R.string.im_safe_response_thanks)) })
        // Once answered, the safe button is hidden.
        assertFalse(safe.isShown)

        // Archiving the poll on the server switches the open note to its closed header.
        StandInBackend.archiveSafetyPoll(poll.id)
        until { detail.findViewById<View>(R.id.safetyPollingClosedHeader).isShown }
    }

    @Test
    fun aTipRequestsReplyOpensTheTipFormUnlessTheNoteWasClosedFirst() {
        signedInWithSettings()
        val category = StandInBackend.inspect { it.institutions[157]!!.tipCategories.first() }
        // A tip request as MassNoteService stores it, with the category it asks about.
        runBlocking(Dispatchers.IO) {
            // The stored note's category id is what Reply passes to the tip form; 7401 is the
            // notification id openFromInbox looks for.
            AppRoomDatabase.getDatabase(app, GlobalScope).notificationDao().insert(Notification(0, 0, "See something?",
                "Did you see the break-in at Lot C?", "tipSolicitation", null, System.currentTimeMillis(), category["id"] as Int, 7401, false, false))
        }
        val detail = openFromInbox(7401).requireView()
        val reply = detail.findViewById<View>(R.id.reply)
        reply.performClick()
        val form = awaitStarted(SubmitTipActivity::class.java)
        // The form opens on the note's category, by id and name.
        assertEquals(listOf(category["id"], category["name"]), listOf(form.getIntExtra("categoryId", 0), form.getStringExtra("categoryName")))

        // The categories come back only after the note was closed: nothing opens, and nothing breaks.
        val crashes = crashesDuring {
            // Inside inspect the backend cannot answer, so the close happens before the categories
            // return.
            StandInBackend.inspect {
                reply.performClick()
                detail.findViewById<View>(R.id.closeNotificationOverlay).performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            settle(1000)
        }
        // A reply whose note has closed neither crashes nor starts anything.
        assertEquals(emptyList<Throwable>(), crashes)
        assertNull(nextStarted())
    }
}
