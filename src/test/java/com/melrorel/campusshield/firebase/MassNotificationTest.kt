package com.melrorel.campusshield.firebase

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.featureOverlays.NotificationOverlayFragment
import com.melrorel.campusshield.services.MassNoteService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Tests mass notes and chat notes sent by FCM, from MyFirebaseMessagingService through
 * MassNoteService to what is stored, posted and shown in MainActivity.
 */
class MassNotificationTest : AppCase() {

    // The institution's geofence as the server sends it: "lat@lng" points joined by "|".
    private val campus = "42.34@-71.1|42.34@-71.09|42.35@-71.09|42.35@-71.1"

    /**
     * Each service controller built here is kept so that endServices destroys it after the test.
     */
    private val services = mutableListOf<ServiceController<*>>()

    @After
    fun endServices() = services.forEach { it.destroy() }

    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun standAt(lat: Double, lng: Double) {
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis() })
    }

    /** FCM hands a data message to the app's service. */
    private fun receive(data: Map<String, String>) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().also { services += it }.get()
            .onMessageReceived(RemoteMessage.Builder("campusshield@fcm.googleapis.com").setData(data).build())

    /** The start of MassNoteService that FCM's service asks for, for a mass note. */
    private fun noteStart(id: Int, message: String): Intent {
        // The campus square spans latitude 42.34 to 42.35 and longitude -71.1 to -71.09, so
        // 42.345, -71.095 is its middle.
        receive(mapOf("id" to "$id", "title" to "Campus alert", "message" to message, "type" to "massNote",
            "date" to "2024-03-01T10:00:00", "polygons" to campus, "overridePolygons" to "false", "safetyPolling" to "false"))
        // FCM's service does not post a mass note itself: it starts MassNoteService, and this
        // takes that start so the test can run it.
        return shadowOf(app).nextStartedService.also { assertEquals(MassNoteService::class.java.name, it.component?.className) }
    }

    /** The system starts the service FCM's service asks for. */
    private fun push(id: Int, message: String): MassNoteService =
        Robolectric.buildService(MassNoteService::class.java, noteStart(id, message)).create().startCommand(0, 1).also { services += it }.get()

    /** The note overlay's message once MainActivity shows it. */
    private fun overlayMessage(main: MainActivity): String? {
        // The overlay fragment attaches later; reading the TextView before its view exists would
        // fail.
        until { (main.supportFragmentManager.findFragmentById(R.id.featureOverlay) as? NotificationOverlayFragment)?.view != null }
        return main.findViewById<TextView>(R.id.notificationMessage).text.toString()
    }

    @Test
    fun aMassNoteInsideTheGeofenceIsStoredAndShown() {
        signedInWithSettings()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // This point is inside the campus square, so both notes pass the geofence.
        standAt(42.345, -71.095)
        push(7301, "Shelter in place until further notice.")
        push(7304, "Water main break on Elm Street.")

        // The note is stored and posted once the service has a fix, so the test waits for both.
        until { storedNotes().any { it.notificationId == 7301 } && shadowOf(notificationManager).getNotification(7301) != null }
        assertEquals("Shelter in place until further notice.", storedNotes().single { it.notificationId == 7301 }.message)
        val shown = shadowOf(notificationManager).getNotification(7301)
        assertEquals(key(R.string.notifications_new_mass_note), shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Shelter in place until further notice.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A tap opens that note in MainActivity; a later tap reaches the running MainActivity with its own note.
        until { shadowOf(notificationManager).getNotification(7304) != null }
        // This first note's tap is kept and sent later to the already running MainActivity.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        val main = launch<MainActivity>(shadowOf(shadowOf(notificationManager).getNotification(7304).contentIntent).savedIntent)
        assertEquals("Water main break on Elm Street.", overlayMessage(main))
        // Android pauses an activity before it delivers a new intent, so the controller keeps the
        // same order.
        opened.single { it.get() === main }.pause().newIntent(tap).resume()
        until { overlayMessage(main) == "Shelter in place until further notice." }
    }

    @Test
    fun aMassNoteIsDroppedOutsideTheGeofenceOrWithoutLocation() {
        signedIn()
        // Without location permission the geofence can't be checked: the note goes at once.
        val refused = push(7302, "Road closed on Main Street.")
        settle()
        assertTrue(shadowOf(refused).isStoppedBySelf)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // This point is far outside the campus square.
        standAt(40.7128, -74.0060)
        val outside = push(7303, "Road closed on Main Street.")
        // The service looks again a few times, some seconds apart, before it gives up.
        until(40_000) { shadowOf(outside).isStoppedBySelf }

        // Neither dropped note was stored, and nothing was posted.
        assertTrue(storedNotes().none { it.notificationId == 7302 || it.notificationId == 7303 })
        assertEquals(0, shadowOf(notificationManager).allNotifications.size)
    }

    @Test
    fun aNoteThatComesDuringAnotherNotesGeofenceCheckWaitsItsTurn() {
        signedIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        standAt(40.7128, -74.0060)
        val first = push(7305, "Shelter in place until further notice.")
        // The running service gets the second note while it still looks for the first one's location.
        @Suppress("UNCHECKED_CAST")
        val running = services.last() as ServiceController<MassNoteService>
        // The same controller gets the second start with start id 2, so it reaches the running
        // instance and not a new one.
        running.withIntent(noteStart(7306, "Water main break on Elm Street.")).startCommand(0, 2)
        // The phone moves inside only now, after both starts, while the first note's check is
        // still going on.
        standAt(42.345, -71.095)

        // Up to 20 s of test clock for the service's later looks to find the new position.
        until(20_000) { shadowOf(first).isStoppedBySelf }
        until { storedNotes().count { it.notificationId == 7305 || it.notificationId == 7306 } == 2 }
        assertEquals(listOf("Shelter in place until further notice.", "Water main break on Elm Street."),
            listOf(7305, 7306).map { id -> storedNotes().single { it.notificationId == id }.message })
        assertEquals("Water main break on Elm Street.", shadowOf(notificationManager).getNotification(7306).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Its location updates end with the service, the first note's too.
        services.remove(running)
        running.destroy()
        // No passive requests remain once the service is destroyed, including those made for the
        // first note.
        assertEquals(0, shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).getLocationRequests(LocationManager.PASSIVE_PROVIDER).size)
    }

    @Test
    fun aTappedNotificationOpensItsNoteOnce() {
        signedInWithSettings()
        // Two chat messages in different sessions: each notification opens its own.
        listOf(7311 to "session-a", 7312 to "session-b").forEach { (id, session) ->
            receive(mapOf("id" to "$id", "type" to "chat", "message" to "New message", "sessionId" to session))
        }
        // Each tap intent must carry its own sessionId; if they shared one, both notifications
        // would open the same session.
        assertEquals(listOf("session-a", "session-b"), listOf(7311, 7312).map {
            shadowOf(shadowOf(notificationManager).getNotification(it).contentIntent).savedIntent.getStringExtra("sessionId")
        })

        // A tap on a notification the system built from FCM's payload: its data comes under the plain keys.
        val tap = Intent(app, MainActivity::class.java).putExtra("type", "massNote").putExtra("id", "7313")
            .putExtra("title", "Campus alert").putExtra("message", "The gym is closed today.")
        val main = launch<MainActivity>(tap)
        assertEquals("The gym is closed today.", overlayMessage(main))
        // The user closes the note.
        main.findViewById<View>(R.id.closeNotificationOverlay).performClick()
        // The user leaves the app and comes back: the note stays closed.
        opened.single().pause().stop().restart().resume()
        settle()
        // The overlay stays hidden, so the restart did not show the tapped note again.
        assertFalse(main.findViewById<View>(R.id.featureOverlay).isShown)
    }
}
