/*
 * Runs the self-assessment overlay inside MainActivity against the backend: from the home tile,
 * through terms, role and questions, to a badge or a lockout. Overlays are reached through local
 * broadcasts and found in the featureOverlay container. Each step replaces the overlay, so
 * overlayAfter waits for a fragment other than the previous one. Results are read from the
 * backend's user record, flags from prefs and alarms from reminders(). The last tests put a
 * day-old badge on the server to check that the app drops it, and that an answer arriving after
 * the user left changes nothing.
 */
package com.melrorel.campusshield.featureOverlays.assessment

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.TimerFragment
import com.melrorel.campusshield.featureOverlays.AssessmentOverlayFragment
import com.melrorel.campusshield.firebase.reminders
import com.melrorel.campusshield.main.AssessmentHomeFragment
import com.melrorel.campusshield.main.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.StandInBackend
import stubs.backend.State
import stubs.backend.User
import stubs.backend.rec
import java.time.Duration
import kotlin.math.abs

class SelfAssessmentTest : AppCase() {
    /**
     * Set by each test before any backend read that uses it.
     */
    private lateinit var user: User
    /**
     * Set by openAssessment, or by launch directly in the last test.
     */
    private lateinit var main: MainActivity

    /** The home tile's feature-click: the assessment page, which opens the overlay it calls for. */
    private fun openAssessment(): AssessmentOverlayFragment {
        main = launch()
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("feature-click").putExtra("feature", "assessment"))
        // With previous null, any overlay that has a view counts.
        return overlayAfter(null)
    }

    /** The assessment overlay shown in place of the previous one (if any), once it is ready. */
    private fun overlayAfter(previous: AssessmentOverlayFragment?, ready: AssessmentOverlayFragment.() -> Boolean = { true }): AssessmentOverlayFragment {
        var next: AssessmentOverlayFragment? = null
        // Identity is compared, so only a different fragment instance counts. next!! is safe once
        // next?.view is non-null.
        until {
            next = main.supportFragmentManager.findFragmentById(R.id.featureOverlay) as? AssessmentOverlayFragment
            next !== previous && next?.view != null && next!!.ready()
        }
        return next!!
    }

    private fun AssessmentOverlayFragment.shows(id: Int) = requireView().findViewById<View>(id).isShown

    private fun AssessmentOverlayFragment.click(id: Int) {
        requireView().findViewById<View>(id).performClick()
        // Settling after each click lets the overlay change step before the next view lookup.
        settle(100)
    }

    /** Terms accepted, the role picked from the list the stand-in serves, then the questions answered in turn. */
    private fun AssessmentOverlayFragment.takeAs(role: Int, vararg yes: Boolean) {
        until { shows(R.id.acceptTermsContainer) }
        click(R.id.termsAcceptCheckbox)
        click(R.id.termsContinueButton)
        val roles = requireView().findViewById<RecyclerView>(R.id.roleSelectionRecyclerView)
        // The role list must hold the two roles the backend serves before one is picked, and index
        // 0 is Student here. Each true answers with the first button and each false with the
        // second, so (false, false, true) answers no, no, yes.
        until { roles.adapter?.itemCount == 2 }
        click(R.id.roleSelection_dropdown)
        clickRow(roles, role)
        click(R.id.roleSelection_continueButton)
        yes.forEach {
            assertTrue(shows(R.id.questionView))
            click(if (it) R.id.questionView_answerOneButton else R.id.questionView_answerTwoButton)
            click(R.id.questionView_continueButton)
        }
    }

    /**
     * Copies the latest result inside inspect, so assertions read a snapshot outside it.
     */
    private fun lastResult() = StandInBackend.inspect { user.assessmentResults.lastOrNull()?.let { LinkedHashMap(it) } }

    @Test
    fun passingTheAssessmentGivesABadgeAndItsReminder() {
        user = signedInWithSettings()
        // Anonymous results are counted first, so only the ones this run adds are compared.
        val anonymousBefore = StandInBackend.inspect { it.anonymousAssessmentResults.size }
        val overlay = openAssessment()
        // Student: no fever, no cough, feels well.
        overlay.takeAs(0, false, false, true)

        until { overlay.shows(R.id.badgeView) }
        assertEquals(listOf("Student", true), listOf(lastResult()!!["role"], lastResult()!!["passed"]))
        val anonymous = StandInBackend.inspect { it.anonymousAssessmentResults.drop(anonymousBefore) }
        assertEquals(listOf("Student" to true), anonymous.map { it["role"] to it["passed"] })
        assertTrue(prefs.getBoolean(key(R.string.assessment_has_badge), false))
        assertEquals(user.fullName(), overlay.requireView().findViewById<TextView>(R.id.badge_nameText).text.toString())
        assertTrue(overlay.childFragmentManager.findFragmentById(R.id.badgeTimerSlot) is TimerFragment)
        // The expiry reminder is set for when the badge runs out.
        val reminder = reminders().single()
        // The badge reminder lies about 24 * 3_600_000 = 86_400_000 ms of elapsed time ahead,
        // within a minute.
        assertTrue(abs(reminder.triggerAtTime - SystemClock.elapsedRealtime() - 24 * 3_600_000L) < 60_000)
    }

    @Test
    fun failingTheAssessmentLocksOut() {
        user = signedInWithSettings()
        // The user had opened the assessment once and gone back home.
        val earlier = openAssessment()
        earlier.click(R.id.assessmentHeader)
        // Clicking the header removes the overlay, and 200 ms of main-looper time lets that
        // removal finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(earlier.isAdded)
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("feature-click").putExtra("feature", "assessment"))
        // The overlay opened by the second broadcast must be a new instance, not earlier.
        val overlay = overlayAfter(earlier)
        // A fever fails at once.
        overlay.takeAs(0, true)

        until { overlay.shows(R.id.lockedOutView) }
        assertEquals(false, lastResult()!!["passed"])
        assertTrue(prefs.getBoolean(key(R.string.assessment_locked_out), false))
        // One of the lockout view's texts must contain this number.
        assertTrue(texts(overlay.requireView()).any { "+15555550120" in it })
        // The lockout has set exactly one reminder.
        assertEquals(1, reminders().size)

        // When the lockout's time is up, the assessment opens again, on its terms, and stays open.
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("badge-update").putExtra("action", "timerExpired"))
        val again = overlayAfter(overlay) { shows(R.id.acceptTermsContainer) }
        // Another 500 ms checks that the reopened terms are not replaced or removed straight away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(again.isAdded && again.shows(R.id.acceptTermsContainer))
        // The default is true, so this passes only if the flag is stored as false rather than
        // removed.
        assertFalse(prefs.getBoolean(key(R.string.assessment_locked_out), true))
    }

    @Test
    fun theTermsAndARoleAreNeededBeforeAnyQuestion() {
        user = signedInWithSettings()
        val overlay = openAssessment()
        until { overlay.shows(R.id.acceptTermsContainer) }
        overlay.click(R.id.termsContinueButton)
        // Continue without the checkbox puts the terms error on screen instead of moving on.
        assertTrue(screenText(main).contains(key(R.string.registration_error_accept_terms)))

        overlay.click(R.id.termsAcceptCheckbox)
        overlay.click(R.id.termsContinueButton)
        assertTrue(overlay.shows(R.id.roleSelectionView))
        // Continue with no role picked shows no question, and no result reaches the backend.
        overlay.click(R.id.roleSelection_continueButton)
        settle()
        assertFalse(overlay.shows(R.id.questionView))
        assertEquals(null, lastResult())
    }

    /** Yesterday's badge: the server's record is past its 24 hours. */
    private fun yesterdaysBadgeOnTheServer() {
        val yesterday = State.isoAgo(25 * 60)
        StandInBackend.inspect {
            // Added under inspect with an id from nextId, received and created at the same past
            // time, passed and identified.
            user.assessmentResults += rec("id" to it.nextId(), "userId" to user.id, "_received" to yesterday, "role" to "Student",
                "created" to yesterday, "passed" to true, "privacyLevel" to "Identified", "requireSelfAssessment" to true,
                "requireTemperatureCheck" to false)
        }
    }

    @Test
    fun aBadgeTheServerNoLongerHoldsValidIsDropped() {
        user = signedInWithSettings()
        yesterdaysBadgeOnTheServer()
        // The local badge was completed 25 hours ago, so its stored expiry, completed + 24 hours,
        // is one hour in the past.
        val completed = System.currentTimeMillis() - 25 * 3_600_000L
        prefs.edit().putBoolean(key(R.string.assessment_has_badge), true).putLong(key(R.string.assessment_completed_date), completed)
            .putLong(key(R.string.assessment_expire_date), completed + 24 * 3_600_000L).commit()

        val overlay = openAssessment()
        // The server's answer drops the cached badge, whether or not the badge showed first.
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(key(R.string.assessment_invalidated), shadowOf(dialog).message.toString())
        assertFalse(prefs.getBoolean(key(R.string.assessment_has_badge), true))
        // getLong defaults to -1 here, so the 0s show that both dates were written as 0 rather
        // than removed.
        assertEquals(listOf(0L, 0L), listOf(R.string.assessment_completed_date, R.string.assessment_expire_date).map { prefs.getLong(key(it), -1) })

        // The cached badge's screen may also open only after that answer: it then opens on the terms, and Continue too.
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("assessment-feature-click").putExtra("feature", "viewBadge"))
        // The badge screen opened after the drop must be a new overlay showing the terms, not the
        // badge.
        val late = overlayAfter(overlay) { shows(R.id.acceptTermsContainer) }
        // The dialog's positive button opens yet another overlay, again on the terms.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        overlayAfter(late) { shows(R.id.acceptTermsContainer) }
    }

    @Test
    fun theServersAnswerAfterTheUserLeftTheAssessmentChangesNothing() {
        user = signedInWithSettings()
        yesterdaysBadgeOnTheServer()
        main = launch()
        val crashes = crashesDuring {
            // The server answers only after the user went from the assessment page back home.
            StandInBackend.inspect {
                LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("feature-click").putExtra("feature", "assessment"))
                // The broadcast and the tab switch are run on the main looper while inspect still
                // holds the server's answer back.
                shadowOf(Looper.getMainLooper()).idle()
                assertTrue(main.supportFragmentManager.findFragmentById(R.id.pageFragment) is AssessmentHomeFragment)
                main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
                shadowOf(Looper.getMainLooper()).idle()
            }
            // After inspect returns, the answer arrives with the user already on the home page.
            settle(1000)
        }
        assertEquals(emptyList<Throwable>(), crashes)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.pageFragment) is HomeFragment)
        // No invalidation dialog is shown for the page the user left.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }
}
