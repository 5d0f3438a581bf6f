/*
 * Checks the temperature step of the assessment scanner against StandInBackend. A reading is
 * seeded for institution 157, scanner() stores the assessment settings in prefs and launches the
 * scanner, and enter() types the reading's code through the manual PIN pad. Each test then reads
 * back who claimed the reading and what the app wrote: the prefs, the backend's assessment results
 * and the reminders.
 */
package com.melrorel.campusshield.featureOverlays.assessment

import android.content.DialogInterface
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.Camera2ScannerFragment
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.campusshield.assessment.AssessmentScannerActivity
import com.melrorel.campusshield.firebase.reminders
import com.melrorel.campusshield.main.AssessmentHomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import stubs.backend.StandInBackend
import stubs.backend.User
import stubs.backend.rec
import kotlin.math.abs

class TemperatureCheckTest : AppCase() {
    private lateinit var user: User

    /** A reading taken at the health station, with a six-digit code to type (the seeded TMP-… codes don't fit the pad). */
    private fun reading(inRange: Boolean): Pair<Int, String> = StandInBackend.inspect { s ->
        val id = s.nextId()
        // Zero-pads the id to six digits, so id 42 is typed as 000042.
        val code = "%06d".format(id)
        // The reading starts unclaimed. A value of 36.6 goes with inRange true and 38.6 with
        // false, and the tests read claimedBy back to see which user took it.
        s.institutions[157]!!.temperatureReadings += rec("id" to id, "code" to code, "value" to if (inRange) 36.6 else 38.6,
            "inRange" to inRange, "claimedBy" to null)
        id to code
    }

    /** A signed-in employee whose role asks for a temperature check only, as the overlay leaves it before the scanner. */
    private fun scanner(): AssessmentScannerActivity {
        user = signedInWithSettings()
        // These durations set the expected expiries: a pass lasts 24 hours and a lockout 2 days,
        // which is 48 hours.
        prefs.edit().putString(key(R.string.assessment_role), "Employee")
            .putString(key(R.string.assessment_privacy_level), "Identified")
            .putInt(key(R.string.assessment_valid_duration_hours), 24)
            .putInt(key(R.string.assessment_lockout_duration_days), 2)
            .putBoolean(key(R.string.assessment_requires_temperature), true)
            .putBoolean(key(R.string.assessment_requires_self_assessment), false)
            .putBoolean(key(R.string.assessment_has_badge), false).commit()
        // commit() writes the settings synchronously, so they are in prefs before the scanner
        // launches.
        return launch()
    }

    private fun AssessmentScannerActivity.enter(code: String) {
        findViewById<Button>(R.id.manualPairButton).performClick()
        // The cast expects the manual button to have put a PinFragment in codeFragment, and throws
        // if it has not.
        val pin = supportFragmentManager.findFragmentById(R.id.codeFragment) as PinFragment
        val input = pin.requireView().findViewById<EditText>(R.id.hiddenInput)
        input.setText(code)
        // The DONE action submits the typed code, as the keyboard's action key would.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /**
     * single throws unless exactly one reading has this id. The result is null while the reading
     * is unclaimed.
     */
    private fun claimedBy(id: Int) = StandInBackend.inspect { s ->
        s.institutions[157]!!.temperatureReadings.single { it["id"] == id }["claimedBy"]
    }

    @Test
    fun aReadingInRangeGivesTheBadge() {
        val (id, code) = reading(true)
        val activity = scanner()
        // MainActivity runs below the scanner.
        val main = launch<MainActivity>()
        activity.enter(code)

        val next = awaitStarted(MainActivity::class.java)
        assertTrue(next.getBooleanExtra("openAssessment", false))
        // The already running MainActivity receives the started intent as a new intent. It is
        // paused and resumed around the delivery, as an existing instance would be.
        opened.single { it.get() === main }.pause().newIntent(next).resume()
        until { main.supportFragmentManager.findFragmentById(R.id.pageFragment) is AssessmentHomeFragment }
        until { activity.isFinishing }
        assertEquals(user.id, claimedBy(id))
        val result = StandInBackend.inspect { user.assessmentResults.single() }
        assertEquals(id, result["tempCheckId"])
        assertEquals(true, result["passed"])
        assertTrue(prefs.getBoolean(key(R.string.assessment_has_badge), false))
        assertTrue(prefs.getBoolean(key(R.string.assessment_temperature_check_passed), false))
        val expires = prefs.getLong(key(R.string.assessment_expire_date), 0)
        // The expiry must be 24 × 3,600,000 = 86,400,000 ms after now, with a minute of slack for
        // the time the test itself takes.
        assertTrue(abs(expires - System.currentTimeMillis() - 24 * 3_600_000L) < 60_000)
        // A pass schedules exactly one reminder.
        assertEquals(1, reminders().size)
    }

    @Test
    fun aWrongCodeIsRefusedAndAReadingOutOfRangeLocksOut() {
        val activity = scanner()
        // No reading has been added in this test yet, and the refusal is shown with the
        // already-claimed message.
        activity.enter("999999")
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(key(R.string.temperature_reading_already_claimed),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // A refused code must leave no expiry in prefs and start no activity.
        assertFalse(prefs.contains(key(R.string.assessment_expire_date)))
        assertNull(nextStarted())
        // OK scans again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { activity.supportFragmentManager.findFragmentById(R.id.cameraFragment) is Camera2ScannerFragment }

        val (id, code) = reading(false)
        activity.enter(code)
        awaitStarted(MainActivity::class.java)
        // Even an out-of-range reading is claimed by the user who entered it.
        assertEquals(user.id, claimedBy(id))
        assertTrue(prefs.getBoolean(key(R.string.assessment_locked_out), false))
        val expires = prefs.getLong(key(R.string.assessment_expire_date), 0)
        // Here the lockout sets the expiry, not the 24-hour validity: 2 days is 48 × 3,600,000 =
        // 172,800,000 ms ahead.
        assertTrue(abs(expires - System.currentTimeMillis() - 48 * 3_600_000L) < 60_000)
        assertEquals(1, reminders().size)
    }
}
