package com.melrorel.campusshield.features.timer

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.SafetyTimerActivity
import com.melrorel.campusshield.features.TimerSetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.SafetyTimer
import stubs.backend.StandInBackend
import stubs.backend.User
import stubs.backend.rec
import java.time.Duration

class SafetyTimerTest : AreaCase() {

    /**
     * A getter, so each use fetches the system service from app afresh.
     */
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * A GPS fix with 5 m accuracy whose wall time is secondsLater seconds ahead of now; for
     * example, 5 gives a time 5000 ms later.
     */
    private fun fix(lat: Double, lng: Double, secondsLater: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        accuracy = 5f
        time = System.currentTimeMillis() + secondsLater * 1000
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** A phone with location on, that knows where it is. */
    @Before
    fun locationOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(42.3451, -71.0952, 0))
    }

    /**
     * Returns the last entry for this user in the timers map's iteration order once any entry
     * exists.
     */
    private fun startedTimer(user: User): SafetyTimer {
        var timer: SafetyTimer? = null
        running { timer = StandInBackend.inspect { s -> s.timers.values.lastOrNull { it.userId == user.id } }; timer != null }
        return timer!!
    }

    private fun state(timer: SafetyTimer) = StandInBackend.inspect { timer.state }

    @Test
    fun aTimerWithACheckedContactTracksTheWalkUntilThePinEndsIt() {
        // The PIN given here is the one the tests later type to end the timer.
        val user = signedInWithSettings("1234")
        // Adds one unchecked contact to the user in the backend and keeps its new id to compare
        // with the contactIds the timer starts with.
        val contactId = StandInBackend.inspect { s ->
            s.nextId().also {
                user.contacts += rec("contactFullName" to "Pat Lee", "contactPhone" to "+15555550199", "contactEmail" to null,
                    "userId" to user.id, "id" to it, "hasBeenChecked" to false)
            }
        }
        val main = home()
        featureClick("timer", "Safety Timer")
        val contacts = main.findViewById<RecyclerView>(R.id.safetyTimerOverlayRecycler)
        until { contacts.adapter?.itemCount == 1 }
        // Selecting row 0 checks the only contact, which is why contactIds below holds exactly its
        // id.
        clickRow(contacts, 0)
        main.findViewById<Button>(R.id.buttonToSafetyTimer).performClick()

        val setup = open(TimerSetupActivity::class.java)
        setup.findViewById<EditText>(R.id.fieldDescribeActivity).setText("Walking home from the library")
        setup.findViewById<Button>(R.id.buttonStartTimer).performClick()
        val timer = open(SafetyTimerActivity::class.java)

        val started = startedTimer(user)
        StandInBackend.inspect {
            // The ids go out as a string, so one contact gives just its id. The duration of 20.0
            // is what setup sends when no duration is entered, and the description key is
            // capitalised.
            assertEquals(contactId.toString(), started.timer["contactIds"])
            assertEquals(20.0, started.timer["duration"])
            assertEquals("Walking home from the library", started.timer["Description"])
        }
        // The walk: once the app asks for locations, each fix is posted to the timer's session.
        running { shadowOf(locationManager).getLocationRequests(LocationManager.PASSIVE_PROVIDER).isNotEmpty() }
        shadowOf(locationManager).simulateLocation(fix(42.3462, -71.0978, 5))
        running { StandInBackend.inspect { started.trackerPoints.isNotEmpty() } }
        // The first posted point must carry the simulated latitude, the MobileSafetyTimer type and
        // the user's email.
        StandInBackend.inspect {
            assertEquals(42.3462, started.trackerPoints[0]["lat"] as Double, 1e-6)
            assertEquals("MobileSafetyTimer", started.trackerPoints[0]["type"])
            assertEquals(user.email, started.trackerPoints[0]["email"])
        }
        // Three seconds on the main looper's clock move the 20-minute countdown into its
        // nineteenth minute; for example, 20:00 less 3 s shows 00:19:57.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(Regex("00:19:\\d\\d").containsMatchIn(screenText(timer)))

        // The PIN from sign-in ends the timer on the server, closes the screen and clears the
        // app's active-timer flag.
        enterPin(timer, R.id.safetyTimerPin, "1234")
        running { state(started) == "ended" }
        assertTrue(timer.isFinishing)
        assertFalse(app.activeSafetyTimer)
    }

    @Test
    fun aWrongPinKeepsTheTimerRunningAndTheTimerExpiresWithTheServer() {
        val user = signedIn("1234")
        // Duration 5 with empty contactIds starts a five-minute timer for no contact directly on
        // the timer screen, skipping setup.
        val timer = open(SafetyTimerActivity::class.java, Intent(app, SafetyTimerActivity::class.java)
            .putExtra("duration", 5).putExtra("description", "Late lab").putExtra("contactIds", ""))
        val started = startedTimer(user)

        enterPin(timer, R.id.safetyTimerPin, "9999")
        settle()
        host.run()
        // A wrong PIN leaves the screen open with the unmatched-PIN error and the server timer
        // still running.
        assertFalse(timer.isFinishing)
        assertTrue(screenText(timer).contains(app.getString(R.string.error_unmatched_pin)))
        assertEquals("running", state(started))

        // Moving the main looper through the full five minutes lets the timer run out, after which
        // the server status must read expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        running { state(started) == "expired" }
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notification is looked up under the id the app posts it with, and its title must be
        // the expiry title.
        running { notifications.getNotification(7001) != null }
        assertEquals(app.getString(R.string.safety_timer_expired_title),
            shadowOf(notifications.getNotification(7001)).contentTitle)
        // Expiry does not close the screen, so the PIN field stays shown and the right PIN can
        // still end the timer.
        assertTrue(timer.findViewById<View>(R.id.safetyTimerPin).isShown)

        enterPin(timer, R.id.safetyTimerPin, "1234")
        running { timer.isFinishing && !app.activeSafetyTimer }
    }

    /**
     * The same five-minute, no-contact intent as above, shared by the later tests.
     */
    private fun timerScreen() = Intent(app, SafetyTimerActivity::class.java)
        .putExtra("duration", 5).putExtra("description", "Late lab").putExtra("contactIds", "")

    @Test
    fun aTimerStartedWithLocationOffStillStartsWithTheServer() {
        val user = signedIn("1234")
        // GPS is switched off after the @Before step enabled it, and the timer must still be
        // created on the server.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        open(SafetyTimerActivity::class.java, timerScreen())
        startedTimer(user)
    }

    @Test
    fun aTimerStoppedBeforeTheServerAnswersIsEndedThereAndNotTracked() {
        val user = signedIn("1234")
        // The server is slow to answer until the user has already stopped the timer with the PIN.
        StandInBackend.inspect {
            val timer = open(SafetyTimerActivity::class.java, timerScreen())
            host.run()
            settle(200)
            enterPin(timer, R.id.safetyTimerPin, "1234")
            host.run()
            assertTrue(timer.isFinishing)
        }
        // Once inspect returns, the start request is handled; the timer must appear and then end,
        // because the PIN came first.
        val started = startedTimer(user)
        running { state(started) == "ended" }
        settle()
        // No passive location request means tracking never began for a timer that was already
        // stopped.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.PASSIVE_PROVIDER).isEmpty())
    }

    @Test
    fun theContactListScrollsWhileItReloads() {
        val user = signedInWithSettings("1234")
        // Fifteen contacts make the list long enough to scroll.
        StandInBackend.inspect { s ->
            repeat(15) { i ->
                user.contacts += rec("contactFullName" to "Contact $i", "contactPhone" to "+1555555020$i", "contactEmail" to null,
                    "userId" to user.id, "id" to s.nextId(), "hasBeenChecked" to false)
            }
        }
        val main = home()
        featureClick("timer", "Safety Timer")
        val contacts = main.findViewById<RecyclerView>(R.id.safetyTimerOverlayRecycler)
        // Waits for all 15 adapter items and at least one laid-out row, so there is something to
        // scroll.
        until { contacts.adapter?.itemCount == 15 && contacts.childCount > 0 }
        // The user comes back to the app, and scrolls the list before the reload is answered.
        StandInBackend.inspect {
            // Inside inspect, so the reload started by resume is not answered before the 600-pixel
            // scroll runs.
            opened.last().pause().resume()
            contacts.scrollBy(0, 600)
        }
        // After the reload the adapter must again hold all 15 contacts.
        until { contacts.adapter?.itemCount == 15 }
    }
}
