/*
 * Runs the panic flow from start to end: the home slider, the emergency screen and PanicService,
 * dispatch's answer dialog and call, location tracking while the PIN screen waits, and ending by
 * PIN or by operator archive. The tests build on PanicCase. signedInWithSettings and atCampus give
 * a user and a fix inside the institution's geofence. emergency and runStartedService drive the
 * screen and service as the system would. panicOf reads what StandInBackend's dispatch received.
 * Results are read from app.activePanic, started intents, the service's stop state and posted
 * notifications. The granted permissions choose between ACTION_CALL and ACTION_DIAL, and with no
 * location permission no service is started.
 */
package com.melrorel.campusshield.features.panic

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.services.PanicService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.StandInBackend
import java.time.Duration

class PanicAlertTest : PanicCase() {

    /** Drags the slider's handle all the way to the right and lets go. */
    private fun slide(main: MainActivity) {
        val slider = main.supportFragmentManager.findFragmentById(R.id.sliderFragment) as PanicSliderFragment
        // farthestRight stays 0 until the slider has laid out, so the drag waits for it.
        until { slider.farthestRight > 0f }
        val handle = slider.requireView().findViewById<View>(R.id.viewDrag)
        // The touch starts at the handle's centre, in the handle's own coordinates. For example, a
        // handle 80 wide with farthestRight 200 goes down at x 40 and moves and lifts at x 240,
        // which carries the centre 200 to the right.
        val end = slider.farthestRight + handle.width / 2f
        listOf(MotionEvent.ACTION_DOWN to handle.width / 2f, MotionEvent.ACTION_MOVE to end, MotionEvent.ACTION_UP to end).forEach { (action, x) ->
            val now = SystemClock.uptimeMillis()
            handle.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, handle.height / 2f, 0))
        }
    }

    @Test
    fun theSliderRaisesAPanicThatDispatchAnswersAndThePinEnds() {
        val user = signedInWithSettings()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)
        atCampus()
        slide(launch<MainActivity>())
        val screen = emergency(awaitStarted(EmergencyActivity::class.java))
        // The emergency screen only asks for the start. The service runs once runStartedService
        // builds it from that recorded intent.
        val service = runStartedService()
        assertTrue(app.activePanic)
        val foreground = shadowOf(service.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.emergency_activated), foreground.extras.getString(Notification.EXTRA_TITLE))

        // Dispatch gets the panic with who and where, and answers with its number, which the user may call.
        until { panicOf(user.email) != null }
        val panic = panicOf(user.email)!!
        assertEquals(user.fullName(), panic.panic["fullName"])
        assertEquals(user.token, panic.panic["mobileAuthToken"])
        // 42.3455 is the latitude of atCampus's last known fix.
        assertEquals(42.3455, panic.panic["lat"] as Double, 1e-6)
        // The slider's panic goes out with activationType 3. answeredPanic, which passes panicType
        // 2, yields 2.
        assertEquals(3, (panic.panic["activationType"] as Number).toInt())
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog message is the emergency_number label followed by dispatch's number.
        assertEquals("${app.getString(R.string.emergency_number)}: +15555550100", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // CALL_PHONE is granted in this test, so the positive button places the call with
        // ACTION_CALL rather than opening the dialer.
        assertEquals("tel:+15555550100", awaitAction(Intent.ACTION_CALL).dataString)

        // The tracker follows the user while the PIN screen waits.
        until { screenText(screen).contains(app.getString(R.string.emergency_pin_directions)) }
        // The fix is stamped 5 s after now, so it is newer than the campus fix, and the tracker
        // sends it.
        locationManager.simulateLocation(location(42.3460, -71.0960, System.currentTimeMillis() + 5000))
        until { StandInBackend.inspect { panic.trackerPoints.isNotEmpty() } }
        assertEquals(42.3460, StandInBackend.inspect { panic.trackerPoints.last()["lat"] as Double }, 1e-6)

        // The right PIN ends it and goes home.
        enterPin(screen, "1234")
        // The right PIN starts MainActivity, clears activePanic and finishes the screen.
        awaitStarted(MainActivity::class.java)
        assertFalse(app.activePanic)
        assertTrue(screen.isFinishing)
        destroy(screen)
        // Checked after destroy(screen). The stop is read from the app's recorded stops.
        assertEquals(PanicService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun aWrongPinKeepsThePanicUntilTheOperatorArchivesIt() {
        val user = signedInWithSettings()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        atCampus()
        val raised = answeredPanic(user.email)
        // A panic from the widget's start; without CALL_PHONE the dialer opens with dispatch's number.
        assertEquals(2, (raised.panic.panic["activationType"] as Number).toInt())
        assertEquals("tel:+15555550100", awaitAction(Intent.ACTION_DIAL).dataString)

        enterPin(raised.screen, "0000")
        // A wrong PIN shows the unmatched error and leaves the panic active and the screen open.
        until { screenText(raised.screen).contains(app.getString(R.string.error_unmatched_pin)) }
        assertTrue(app.activePanic)
        assertFalse(raised.screen.isFinishing)

        // The screen the system recreates goes on with the same panic.
        val screen = recreate(raised.screen)
        // Recreating the screen stops no service.
        assertNull(shadowOf(app).nextStoppedService)
        // archivePanic returns true for the session it ended. The recreated screen then finishes
        // and the panic flag clears.
        assertTrue(StandInBackend.archivePanic(raised.panic.sessionId))
        until { screen.isFinishing }
        assertFalse(app.activePanic)
        // The service stops itself on the hub's thread, just after it tells the screen.
        until { shadowOf(raised.service.get()).isStoppedBySelf }
    }

    @Test
    fun withoutLocationPermissionTheDialerOpensTheLocalEmergencyNumber() {
        signedInWithSettings()
        val screen = emergency(Intent(app, EmergencyActivity::class.java))
        // Without location permission the screen dials 911, finishes, and never starts the service
        // or raises the flag.
        assertEquals("tel:911", awaitAction(Intent.ACTION_DIAL).dataString)
        assertTrue(screen.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(app.activePanic)
    }

    @Test
    fun whenDispatchNeverAnswersTheFallbackDialsTheLocalNumberAndNotifies() {
        val user = signedInWithSettings()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        atCampus()
        // endThePanic in PanicCase sets dispatchOnline back to true after each test.
        StandInBackend.inspect { it.dispatchOnline = false }
        // Started with an extra of another kind and no panic type: the default type goes out.
        val screen = emergency(Intent(app, EmergencyActivity::class.java).putExtra("source", "notification"))
        val service = runStartedService()
        until { panicOf(user.email) != null }
        // The "source" extra is not a panic type, so the panic goes out as activationType 3.
        assertEquals(3, (panicOf(user.email)!!.panic["activationType"] as Number).toInt())

        // Six seconds of main-looper time pass with no answer. By then the fallback has dialled
        // 911, cleared the panic and stopped the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("tel:911", awaitAction(Intent.ACTION_DIAL).dataString)
        assertTrue(screen.isFinishing)
        assertFalse(app.activePanic)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val failure = notifications.getNotification(7772)
        // The notification's big text is emergency_no_contact_made filled with "911".
        assertEquals(app.getString(R.string.emergency_no_contact_made, "911"), shadowOf(failure).bigText.toString())
    }
}
