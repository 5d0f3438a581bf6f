package com.melrorel.campusshield.firebase

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.featureOverlays.NotificationOverlayFragment
import com.melrorel.campusshield.services.MassNoteService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class MassNotificationTest : AppCase() {

    // The institution's geofence as the server sends it: "lat@lng" points joined by "|".
    private val campus = "42.34@-71.1|42.34@-71.09|42.35@-71.09|42.35@-71.1"

    private val services = mutableListOf<ServiceController<*>>()

    @After
    fun endServices() = services.forEach { it.destroy() }

    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun standAt(lat: Double, lng: Double) {
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis() })
    }

    /** FCM hands the data message to the app's service; the system then starts the service it asks for. */
    private fun push(id: Int, message: String): MassNoteService {
        val data = mapOf("id" to "$id", "title" to "Campus alert", "message" to message, "type" to "massNote",
            "date" to "2024-03-01T10:00:00", "polygons" to campus, "overridePolygons" to "false", "safetyPolling" to "false")
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().also { services += it }.get()
            .onMessageReceived(RemoteMessage.Builder("campusshield@fcm.googleapis.com").setData(data).build())
        val started = shadowOf(app).nextStartedService
        assertEquals(MassNoteService::class.java.name, started.component?.className)
        return Robolectric.buildService(MassNoteService::class.java, started).create().startCommand(0, 1).also { services += it }.get()
    }

    /** The note overlay's message once MainActivity shows it. */
    private fun overlayMessage(main: MainActivity): String? {
        until { (main.supportFragmentManager.findFragmentById(R.id.featureOverlay) as? NotificationOverlayFragment)?.view != null }
        return main.findViewById<TextView>(R.id.notificationMessage).text.toString()
    }

    @Test
    fun aMassNoteInsideTheGeofenceIsStoredAndShown() {
        signedInWithSettings()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        standAt(42.345, -71.095)
        push(7301, "Shelter in place until further notice.")
        push(7304, "Water main break on Elm Street.")

        until { storedNotes().any { it.notificationId == 7301 } && shadowOf(notificationManager).getNotification(7301) != null }
        assertEquals("Shelter in place until further notice.", storedNotes().single { it.notificationId == 7301 }.message)
        val shown = shadowOf(notificationManager).getNotification(7301)
        assertEquals(key(R.string.notifications_new_mass_note), shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Shelter in place until further notice.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A tap opens that note in MainActivity; a later tap reaches the running MainActivity with its own note.
        until { shadowOf(notificationManager).getNotification(7304) != null }
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        val main = launch<MainActivity>(shadowOf(shadowOf(notificationManager).getNotification(7304).contentIntent).savedIntent)
        assertEquals("Water main break on Elm Street.", overlayMessage(main))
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
        standAt(40.7128, -74.0060)
        val outside = push(7303, "Road closed on Main Street.")
        // The service looks again a few times, some seconds apart, before it gives up.
        until(40_000) { shadowOf(outside).isStoppedBySelf }

        assertTrue(storedNotes().none { it.notificationId == 7302 || it.notificationId == 7303 })
        assertEquals(0, shadowOf(notificationManager).allNotifications.size)
    }
}
