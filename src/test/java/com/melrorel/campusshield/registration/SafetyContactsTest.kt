/*
 * Tests SafetyContactsActivity's emergency contacts against StandInBackend and a contacts provider
 * that answers for a single contact. One test lists a contact seeded on the server, adds a second
 * through the ACTION_PICK result and the number chooser, and swipes the first away. An adapter
 * observer checks that every insert and removal reached the list on the main thread. A swipe the
 * server refuses after the token is revoked then leaves its row in place. The other test refuses
 * READ_CONTACTS, expecting an explanation and no picker, then grants it and expects a picker for
 * contacts.
 */
package com.melrorel.campusshield.registration

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.MotionEvent
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.StandInBackend
import stubs.backend.rec
import java.time.Duration

class SafetyContactsTest : AppCase() {

    /** The phone's contacts, as the contacts provider answers the picker's Uri: one contact, two numbers. */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true

        /**
         * Only two exact queries get rows. Contact 7's Uri gives its id and name, and the phone
         * table with the selection "CONTACT_ID = ?" and the single argument "7" gives two numbers.
         * Any other Uri, selection wording or argument gets null.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = when {
            uri == Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7") ->
                MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME))
                    .apply { addRow(arrayOf("7", "Alex Kim")) }
            uri == Phone.CONTENT_URI && selection == "${Phone.CONTACT_ID} = ?" && args?.toList() == listOf("7") ->
                MatrixCursor(arrayOf(Phone.NUMBER)).apply { addRow(arrayOf("+15555550181")); addRow(arrayOf("+15555550182")) }
            else -> null
        }

        /**
         * Nothing is served beyond those queries: no type, and inserts, deletes and updates change
         * nothing.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** The contact picker the screen has opened since the last look (permission prompts aside), if any. */
    private fun picked(screen: Activity) = generateSequence { shadowOf(screen).nextStartedActivityForResult }
        .firstOrNull { it.intent.action == Intent.ACTION_PICK }

    /** A finger drags the row across the list to the left and lets go. */
    private fun swipeLeft(list: RecyclerView, row: android.view.View) {
        // row.top is in the list's coordinates and the events go to the list, so y is the row's
        // middle there.
        val y = row.top + row.height / 2f
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, at: Long) {
            // Every event shares the down time start, and at is each event's offset from it in
            // milliseconds.
            val event = MotionEvent.obtain(start, start + at, action, x, y, 0)
            list.dispatchTouchEvent(event)
            event.recycle()
        }
        // With a list 1000 wide, the finger goes down at 900 and moves 80 every 16 ms over ten
        // steps to 100. It lifts at 100 at 176 ms, a drag of 80% of the width.
        val from = list.width * 0.9f
        send(MotionEvent.ACTION_DOWN, from, 0)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, from - step * list.width * 0.08f, step * 16L)
        send(MotionEvent.ACTION_UP, from - list.width * 0.8f, 176)
        // The row slides out before the swipe is handed on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun contactsAreListedAddedFromThePickerAndSwipedAway() {
        val user = signedIn()
        StandInBackend.inspect { s ->
            user.contacts += rec("contactFullName" to "Pat Doe", "contactPhone" to "+15555550177", "contactEmail" to null,
                "userId" to user.id, "id" to s.nextId(), "hasBeenChecked" to false)
        }
        // Registered under the contacts authority, so the screen's contact queries reach
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        // Granted up front, so Add can open the picker without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The list hears of every change on the main thread: the fetched rows, the picked one, the swiped one.
        val offMain = mutableListOf<String>()
        val screen = StandInBackend.inspect { launch<SafetyContactsActivity>() }
        val list = screen.findViewById<RecyclerView>(R.id.safetyContactRecycler)
        // Records the thread of any insert or removal that comes off the main thread; the lock
        // guards the list against those threads.
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onMain()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onMain()
            fun onMain() {
                if (Looper.myLooper() != Looper.getMainLooper()) synchronized(offMain) { offMain += Thread.currentThread().name }
            }
        })
        until { "Pat Doe - +15555550177" in texts(list) }

        screen.findViewById<Button>(R.id.buttonAddContact).performClick()
        val pick = picked(screen)!!
        // The picker answers with contact 7, and item 1 of the chooser is that contact's second
        // number, +15555550182.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        until { texts(list).contains("Alex Kim - +15555550182") }
        assertTrue(StandInBackend.inspect { user.contacts.any { it["contactFullName"] == "Alex Kim" && it["contactPhone"] == "+15555550182" } })

        swipeLeft(list, rows(list).first { "Pat Doe - +15555550177" in texts(it) })
        until { "Pat Doe - +15555550177" !in texts(list) }
        assertTrue("Alex Kim - +15555550182" in texts(list))
        assertFalse(StandInBackend.inspect { user.contacts.any { it["contactFullName"] == "Pat Doe" } })
        // No change reached the adapter off the main thread.
        assertEquals(emptyList<String>(), synchronized(offMain) { offMain.toList() })

        // A removal the server refuses leaves the row in its place.
        StandInBackend.inspect { user.token = "revoked" }
        // Alex Kim's row is the only row left.
        swipeLeft(list, rows(list).single())
        settle()
        // Only rows holding " - " are contacts, and the refused removal keeps Alex Kim among them.
        assertEquals(listOf("Alex Kim - +15555550182"), texts(list).filter { " - " in it })
        // The swiped row slides back to rest.
        until { rows(list).single().translationX == 0f }
    }

    @Test
    fun refusingContactsAccessExplainsItAndOpensNoPicker() {
        signedIn()
        val screen = launch<SafetyContactsActivity>()
        val add = screen.findViewById<Button>(R.id.buttonAddContact)
        add.performClick()
        val asked = shadowOf(screen).lastRequestedPermission
        // Add asks for READ_CONTACTS alone.
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions.toList())
        // Refused for good (the system would show no rationale any more).
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        until { screenText(screen).contains(app.getString(R.string.contact_book_permissions_required)) }
        // picked drains the started-for-result intents looking for ACTION_PICK; null means no
        // picker opened.
        assertNull(picked(screen))

        // Allowed when asked again: the picker opens.
        add.performClick()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val again = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The picker is typed for the contacts directory.
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, picked(screen)!!.intent.type)
    }
}
