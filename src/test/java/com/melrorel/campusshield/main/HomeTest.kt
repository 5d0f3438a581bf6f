/*
 * Drives MainActivity's home page once a signed-in app has started again. The tests check the
 * institution's tiles and action bar, how a tap opens an overlay, dials or calls a tile's number
 * or opens its link, and how a missing location permission or a missing PIN stops a tile with a
 * dialog. ShellCase starts the app, waits for home and taps tiles by label, while Robolectric
 * shadows read back dialogs and started activities.
 */
package com.melrorel.campusshield.main

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.BASE_URL
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accesspoints.MyLocationsActivity
import com.melrorel.campusshield.featureOverlays.ResourceOverlayFragment
import com.melrorel.campusshield.registration.SafetyPinActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.StandInBackend

class HomeTest : ShellCase() {

    /**
     * Robolectric keeps the most recently shown dialog, so each call returns the one the last tap
     * opened.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun homeShowsTheInstitutionTilesAndTheActionBarAndATileOpensItsFeature() {
        val user = started(pin = null)
        // Set before home() so the page sees it when it builds the action bar; the later test
        // without it counts only two actions.
        prefs.edit().putBoolean(key(R.string.assessment_has_badge), true).commit()
        val main = home()
        assertEquals(listOf("Safety Map", "Safety Timer", "Submit a Tip", "Health Check", "Bus Tracker", "Resources",
            "Notifications", "Chat", "Campus Police", "Visitor Guide"), labels(main, R.id.featureRecycler))
        // By now the assessment tile's label has been stored in the preferences.
        assertEquals("Health Check", prefs.getString(key(R.string.assessment_feature_name), null))
        assertEquals(listOf("View Badge", "Set Secure PIN", "My Locations"), labels(main, R.id.actionRecycler))
        // Home checks the device in.
        until { StandInBackend.inspect { user.checkIns.isNotEmpty() } }

        tap(main, R.id.featureRecycler, "Resources")
        until { main.supportFragmentManager.findFragmentById(R.id.featureOverlay) is ResourceOverlayFragment }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.featureOverlay).visibility)
        until { texts(main.findViewById(R.id.featureOverlay)).contains("Resources") }
    }

    @Test
    fun customTilesDialTheirNumberOrOpenTheirLink() {
        started()
        val main = home()
        // Clears the activities started while home opened, so the next intent read is the one the
        // tap started.
        drainStarted()
        tap(main, R.id.featureRecycler, "Campus Police")
        // Without the CALL_PHONE permission the tile only opens the dialer with the number.
        val dial = awaitNext()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+15555550100", dial.dataString)

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        tap(main, R.id.featureRecycler, "Campus Police")
        assertEquals("Campus Police: +15555550100", shadowOf(dialog()).message)
        // With the permission, the tap first asks for confirmation and starts nothing until the
        // positive button is pressed.
        assertNull(nextStarted())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val call = awaitNext()
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+15555550100", call.dataString)

        tap(main, R.id.featureRecycler, "Visitor Guide")
        val link = awaitNext()
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("$BASE_URL/user_content/resources/visitor-guide.txt", link.dataString)
    }

    @Test
    fun locationAndPinGateTheTilesThatNeedThem() {
        started(pin = null)
        val main = home()
        tap(main, R.id.featureRecycler, "Safety Map")
        assertEquals(app.getString(R.string.error_enable_location), shadowOf(dialog()).message)
        // Closes the location dialog before the next tile is tapped.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        tap(main, R.id.featureRecycler, "Safety Timer")
        assertEquals(app.getString(R.string.must_set_secure_pin), shadowOf(dialog()).message)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // started(pin = null) left no PIN, so the positive button leads to setting one, marked as
        // editing and tagged with the feature that asked.
        val pin = awaitStarted(SafetyPinActivity::class.java)
        assertTrue(pin.getBooleanExtra("isEditing", false))
        assertEquals("timer", pin.getStringExtra("feature"))
        settle()
        // The timer overlay is not opened while the PIN is missing.
        assertNull(main.supportFragmentManager.findFragmentById(R.id.featureOverlay))
    }

    // Real text widths, as on a phone: the early layout pass that left an action 0 px tall needs them.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theActionBarOpensThePinAndMyLocations() {
        started(pin = null)
        val main = home()
        // Both actions are laid out with a height, so both can be seen and tapped.
        val actions = page(main)!!.requireView().findViewById<RecyclerView>(R.id.actionRecycler)
        // Lets the pending layout pass run before the children and their heights are read.
        settle()
        // Two actions, not the three of the first test, since assessment_has_badge is not set
        // here.
        assertEquals(2, actions.childCount)
        assertTrue((0 until actions.childCount).all { actions.getChildAt(it).height > 0 })
        tap(main, R.id.actionRecycler, "Set Secure PIN")
        assertTrue(awaitStarted(SafetyPinActivity::class.java).getBooleanExtra("isEditing", false))

        // No saved locations yet: the modal explains them and leads on to adding one.
        tap(main, R.id.actionRecycler, "My Locations")
        val modal = open(ModalActivity::class.java)
        assertTrue(screenText(modal).contains(app.getString(R.string.myLocations_upper_text)))
        modal.findViewById<View>(R.id.modalActionButton).performClick()
        awaitStarted(MyLocationsActivity::class.java)
        // The modal finishes itself once it hands on to MyLocationsActivity.
        assertTrue(modal.isFinishing)
    }
}
