/*
 * Covers the screens that follow the institution choice. NotificationListsActivity, opened as from
 * registration, joins the lists whose rows are ticked and starts EmergencyTutorialActivity. When
 * the stored settings turn the emergency slider off, it asks for fine location and goes to
 * MainActivity instead, with no safety PIN stored. The tutorial's slider is moved by touch events
 * sent straight to its handle, and only a slide to the track's end starts SafetyPinActivity. The
 * PIN screen stores and uploads an accepted PIN. It then either opens home once or, when opened
 * for a feature, broadcasts that feature back and finishes.
 */
package com.melrorel.campusshield.registration

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.StandInBackend

/** After the institution: notification lists, the slider tutorial and the safety PIN. */
class OnboardingTest : AppCase() {

    private fun listsFromRegistration(): NotificationListsActivity =
        launch(Intent(app, NotificationListsActivity::class.java).putExtra("isFromRegistration", true))

    @Test
    fun aTickedListIsJoinedAndTheTutorialFollows() {
        val user = signedIn()
        val lists = listsFromRegistration()
        val recycler = lists.findViewById<RecyclerView>(R.id.notificationListRecycler)
        until { texts(recycler).containsAll(listOf("Campus Alerts", "Weather and Closures", "Athletics")) }
        val row = rows(recycler).first { texts(it) == listOf("Weather and Closures") }
        row.performClick()
        until { rows(recycler).first { texts(it) == listOf("Weather and Closures") }
            .findViewById<CheckBox>(R.id.institution).isChecked }
        lists.findViewById<Button>(R.id.setListsButton).performClick()

        awaitStarted(EmergencyTutorialActivity::class.java)
        // Institution 157's lists, filtered to the ids the user joined, give the joined names; any
        // list beyond the ticked one fails the assert.
        val joined = StandInBackend.inspect { s ->
            s.institutions.getValue(157).lists.filter { it["id"] in user.listIds }.map { it["name"] }
        }
        assertEquals(listOf("Weather and Closures"), joined)
    }

    @Test
    fun withoutTheSliderPermissionsAreAskedAndHomeFollowsWithoutAPin() {
        signedIn()
        // Only the slider flag is set, and its false value is what should route past the tutorial
        // to home.
        prefs.edit().putString(key(R.string.institution_settings), "{\"emergencySliderEnabled\":false}").commit()
        val lists = listsFromRegistration()
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(lists).lastRequestedPermission.requestedPermissions)
        until { texts(lists.findViewById(R.id.notificationListRecycler)).isNotEmpty() }
        lists.findViewById<Button>(R.id.setListsButton).performClick()
        awaitStarted(MainActivity::class.java)
        assertNull(prefs.getString(key(R.string.secure_pin), null))
    }

    /**
     * Builds one event with down and event time both now, y fixed at 10 and no meta state. It
     * dispatches the event to the view directly, then returns it to the event pool.
     */
    private fun touch(view: View, action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, 10f, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** A finger takes the handle from its rest to a point on the track and lets go there. */
    private fun slide(track: View, handle: View, to: Float) {
        // left is the track's screen x, and the handle is taken to rest at the track's start, so
        // from is its centre there. With left 0, handle width 40 and to 200, the finger goes down
        // at 20, passes 110 and 200, and lifts at 200.
        val left = IntArray(2).also { track.getLocationOnScreen(it) }[0]
        val from = left + handle.width / 2f
        touch(handle, MotionEvent.ACTION_DOWN, from)
        touch(handle, MotionEvent.ACTION_MOVE, (from + left + to) / 2)
        touch(handle, MotionEvent.ACTION_MOVE, left + to)
        touch(handle, MotionEvent.ACTION_UP, left + to)
    }

    @Test
    fun slidingTheTutorialSliderAllTheWayAsksForTheSafetyPin() {
        val tutorial = launch<EmergencyTutorialActivity>()
        val track = tutorial.supportFragmentManager.findFragmentById(R.id.emergencySlider)!!.requireView()
        val handle = track.findViewById<View>(R.id.viewDrag)
        // Widths are zero until layout has run, and both slides below are measured from them.
        until { handle.width > 0 && track.width > handle.width }

        slide(track, handle, track.width / 2f)
        settle()
        assertFalse(SafetyPinActivity::class.java.name in startedSince())

        // width - 1 is the last x still inside the track.
        slide(track, handle, track.width - 1f)
        awaitStarted(SafetyPinActivity::class.java)
    }

    @Test
    fun theSafetyPinIsStoredAndSentThenHomeOpens() {
        val user = signedIn(pin = null)
        val pinScreen = launch<SafetyPinActivity>()
        enterPin(pinScreen, R.id.safetyPinView, "2468")
        // Home opens once, as the end of registration.
        assertTrue(awaitStarted(MainActivity::class.java).getBooleanExtra("isRegistration", false))
        // awaitStarted has already taken the first start, so any further MainActivity would show
        // up here.
        assertFalse(MainActivity::class.java.name in startedSince())
        assertEquals("2468", prefs.getString(key(R.string.secure_pin), null))
        until { StandInBackend.inspect { user.securePin } == "2468" }
    }

    @Test
    fun aPinSetForAFeatureReturnsToThatFeatureAndAShortOneIsIgnored() {
        val user = signedIn(pin = null)
        val clicks = mutableListOf<Intent>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { clicks += intent }
        }
        // Feature clicks arrive through the process-wide LocalBroadcastManager, so the receiver
        // collects them there. It is removed in finally even when an assert fails.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("feature-click"))
        try {
            // As the timer tile opens it when no PIN is set.
            val pinScreen = launch<SafetyPinActivity>(Intent(app, SafetyPinActivity::class.java)
                .putExtra("isEditing", true).putExtra("feature", "timer").putExtra("featureLabel", "Safety Timer"))
            // Set before the short PIN, so any PIN upload that PIN caused would be listed.
            val watch = RequestWatch()
            // A two-digit PIN is ignored: nothing is stored, nothing is broadcast and nothing is
            // uploaded.
            enterPin(pinScreen, R.id.safetyPinView, "12")
            settle()
            assertNull(prefs.getString(key(R.string.secure_pin), null))
            assertTrue(clicks.isEmpty())
            assertFalse("/mobile/setsecurepin" in watch.paths())

            enterPin(pinScreen, R.id.safetyPinView, "1357")
            until { clicks.isNotEmpty() }
            assertEquals("timer", clicks.single().getStringExtra("feature"))
            assertEquals("Safety Timer", clicks.single().getStringExtra("featureLabel"))
            assertTrue(pinScreen.isFinishing)
            assertFalse(MainActivity::class.java.name in startedSince())
            until { StandInBackend.inspect { user.securePin } == "1357" }
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        }
    }
}
