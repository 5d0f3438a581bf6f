/*
 * Tests what the app does as its process starts. It fetches and stores the institution's settings
 * and writes the institution's contact into the phone book when permitted. It also migrates a user
 * from the legacy preference file and sends a "refresh-settings" local broadcast only when the
 * settings change. PhoneBook serves as the contacts provider so those writes can be read back, a
 * counting receiver records the broadcasts, and the backend's request log shows when a start's
 * fetch has been answered.
 */
package com.melrorel.campusshield.main

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.widget.Button
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melrorel.campusshield.BASE_URL
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.registration.RegistrationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.backend.StandInBackend

/** The phone book a phone has and Robolectric lacks: raw contacts with their name and numbers. */
class PhoneBook : ContentProvider() {
    /**
     * One raw contact as the app wrote it: its URI, its display name and every phone number added
     * to it.
     */
    class Contact(val uri: Uri, var name: String? = null, val numbers: MutableList<String> = mutableListOf())

    val contacts = mutableListOf<Contact>()

    override fun onCreate() = true

    /**
     * An insert into RawContacts.CONTENT_URI creates a contact whose id is its 1-based position,
     * so the first one gets an id of 1. Any other insert is a data row that must name an earlier
     * contact by RAW_CONTACT_ID. By MIME type it sets the name or adds a number, and other types
     * are ignored.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (uri == ContactsContract.RawContacts.CONTENT_URI) {
            return ContentUris.withAppendedId(uri, contacts.size + 1L).also { contacts += Contact(it) }
        }
        val contact = contacts[values!!.getAsInteger(ContactsContract.Data.RAW_CONTACT_ID) - 1]
        when (values.getAsString(ContactsContract.Data.MIMETYPE)) {
            StructuredName.CONTENT_ITEM_TYPE -> contact.name = values.getAsString(StructuredName.DISPLAY_NAME)
            Phone.CONTENT_ITEM_TYPE -> contact.numbers += values.getAsString(Phone.NUMBER)
        }
        return uri
    }

    /**
     * Queries give no cursor and updates or deletes report zero rows; only inserts are recorded.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}

class StartUpTest : ShellCase() {

    private var refreshes = 0
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshes++
        }
    }

    /**
     * Must be called before app.onCreate() for that start's broadcast to be counted.
     */
    private fun countRefreshes() =
        LocalBroadcastManager.getInstance(app).registerReceiver(refreshReceiver, IntentFilter("refresh-settings"))

    /**
     * LocalBroadcastManager ignores a receiver that was never registered, so this also holds for
     * the test that does not count.
     */
    @After
    fun stopCounting() = LocalBroadcastManager.getInstance(app).unregisterReceiver(refreshReceiver)

    private fun settings() = prefs.getString(key(R.string.institution_settings), null)

    /** The stand-in's record of the last settings request, to know a start's fetch was answered. */
    private fun lastSettingsFetch() =
        StandInBackend.inspect { s -> s.requestLog.lastOrNull { it["path"] == "/mobile/getinstitutionsettings" } }

    /**
     * The new log entry is found by identity, so even an identical request counts; settle then
     * lets the app finish with the answer before refreshes or settings are checked.
     */
    private fun startAndAwaitFetch() {
        val before = lastSettingsFetch()
        app.onCreate()
        until { lastSettingsFetch() !== before }
        settle()
    }

    @Test
    fun aLoggedInStartStoresTheInstitutionSettingsAndItsContact() {
        val phoneBook = Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        // Both contact permissions allow this start to write the institution's contact.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        signedIn()
        countRefreshes()
        app.onCreate()
        until { refreshes == 1 }
        assertEquals("Melrose University", Store().deserializeInstitutionSettings(settings()).institutionName)
        assertEquals("$BASE_URL/user_content/logos/melrose-university.png", prefs.getString(key(R.string.institution_logo_url), null))
        val contact = phoneBook.contacts.single()
        assertEquals("Melrose Campus Police", contact.name)
        assertEquals(listOf("+15555550100"), contact.numbers)
        // The stored contact id is the raw-contact URI that PhoneBook returned, the one with id 1.
        assertEquals(contact.uri.toString(), prefs.getString(key(R.string.institution_contact_id), null))
    }

    @Test
    fun aLegacyUserIsMigratedAndAskedToVerifyTheAccount() {
        val legacy = app.getSharedPreferences(key(R.string.legacy_preference_file_key), Context.MODE_PRIVATE)
        legacy.edit()
            .putBoolean(key(R.string.legacy_is_login), true)
            .putString(key(R.string.legacy_first_name), "Ann")
            .putString(key(R.string.legacy_last_name), "Lee")
            .putString(key(R.string.legacy_phone), "+15555550177")
            .putString(key(R.string.legacy_email), "ann.lee@example.edu")
            .putString(key(R.string.legacy_pin), "4321")
            .putString(key(R.string.legacy_institute_id), "157")
            .commit()
        // Migration runs within onCreate itself, since the checks below do not wait.
        app.onCreate()
        assertTrue(prefs.getBoolean(key(R.string.is_logged_in), false))
        // The first and last names are joined with a space, so "Ann" and "Lee" give "Ann Lee"; the
        // institute id string "157" becomes the int 157.
        assertEquals("Ann Lee", prefs.getString(key(R.string.full_name), null))
        assertEquals("4321", prefs.getString(key(R.string.secure_pin), null))
        assertEquals(157, prefs.getInt(key(R.string.institution_id), 0))
        // With true as the default, this passes only if the legacy flag is still present and set
        // to false.
        assertFalse(legacy.getBoolean(key(R.string.legacy_is_login), true))
        // The same start already fetches the migrated institution's settings.
        until { settings() != null }

        // Home: no token yet, so the account is to be verified, and the launch gate lets them in.
        val main = launch<MainActivity>()
        until { main.findViewById<Button>(R.id.buttonVerifyAccount)?.isShown == true }
        main.findViewById<Button>(R.id.buttonVerifyAccount).performClick()
        assertTrue(awaitStarted(RegistrationActivity::class.java).getBooleanExtra("isAccountVerification", false))
    }

    @Test
    fun settingsRefreshOnlyWhenChangedAndSurviveAFailedFetch() {
        val phoneBook = Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        signedIn()
        countRefreshes()
        app.onCreate()
        until { refreshes == 1 }
        val stored = settings()

        startAndAwaitFetch()
        // The second start fetches the same settings, so no new broadcast is sent.
        assertEquals(1, refreshes)

        // A start for institution 999 leaves the stored settings as they were and sends no
        // broadcast.
        prefs.edit().putInt(key(R.string.institution_id), 999).commit()
        startAndAwaitFetch()
        assertEquals(1, refreshes)
        assertEquals(stored, settings())

        // Without the contacts permissions, the phone book is left alone.
        assertTrue(phoneBook.contacts.isEmpty())
        // The contact id preference is likewise never written.
        assertFalse(prefs.contains(key(R.string.institution_contact_id)))
    }
}
