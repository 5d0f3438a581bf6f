/*
 * Walks the pairing flow screen by screen. The More tab opens BpbMain, and BpbTerms holds pairing
 * back behind a checkbox and the location permission. BpbScanner starts BluetoothService and hands
 * a found button to BpbName, and BpbSuccessTest and BpbFailTest then try it out. Other tests swipe
 * buttons off BpbMain and check that the backend link, the Room record and the Flic 2 library
 * entry all go. They also check that the scanner gives up after its timeout or with Bluetooth off,
 * and that recreating it leaves no stray timeout. Screens opened without an intent come from the
 * intent the app started, so each step proves the previous screen led to it.
 */
package com.melrorel.campusshield.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.Bluetooth
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.services.BluetoothService
import io.flic.flic2libandroid.Flic2Manager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.StandInBackend
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread

/** Pair a Flic button from the More tab, test it, and swipe it away. */
class PairButtonTest : ButtonCase() {
    /**
     * A second address, so two buttons can be listed and swiped.
     */
    private val SECOND = "80:E4:DA:70:00:02"

    @Test
    fun aButtonIsPairedFromTheMoreTabNamedAndTested() {
        val user = user()
        inForeground(true)
        val main = open(MainActivity::class.java, Intent(app, MainActivity::class.java))
        // The More tab is used only once the institution settings are stored in prefs.
        until { prefs.contains(key(R.string.institution_settings)) }
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_more
        until { main.findViewById<View>(R.id.manageBluetooth)?.isShown == true }
        main.findViewById<View>(R.id.manageBluetooth).performClick()

        // As in a new process, the database opens while the list's screen comes up; here it opens once the
        // screen is up, and the screen's views change only on the main thread.
        lateinit var list: BpbMain
        // The list of throwables collected while the block runs must come back empty, so opening
        // the database late must not throw.
        val crashes = crashesDuring {
            list = synchronized(AppRoomDatabase) {
                // Clearing the private INSTANCE through reflection makes the next getDatabase
                // build the database anew. Holding AppRoomDatabase's monitor meanwhile keeps any
                // build that takes the same lock waiting until open has returned.
                AppRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
                open(BpbMain::class.java)
            }.also { until { it.findViewById<View>(R.id.zeroButtons).isShown }; settle(200) }
        }
        assertEquals(emptyList<Throwable>(), crashes)
        // With no buttons stored, zeroButtons is shown, and the primary pair button leads on to
        // the terms.
        list.findViewById<Button>(R.id.buttonPairButtonPrimary).performClick()

        val terms = open(BpbTerms::class.java)
        terms.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        terms.findViewById<Button>(R.id.termsAcceptButton).performClick()
        terms.findViewById<Button>(R.id.pairButton).performClick()
        // The terms screen asked for location with request code 22220. Robolectric records the
        // request but does not answer it, so the test grants the permission and then calls
        // onRequestPermissionsResult itself with the same code.
        assertEquals(22220, shadowOf(terms).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        terms.onRequestPermissionsResult(22220, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))

        open(BpbScanner::class.java)
        // The scanner's service intent is held and run only after the button is in range and
        // BpbName is open.
        val service = awaitService(BluetoothService::class.java)
        Flic2Manager.putInRange(FLIC2)
        val naming = open(BpbName::class.java)
        runService(BluetoothService::class.java, service)
        // Once the service has handled the found button, its Room record carries sdk 2.
        assertEquals(2, stored(FLIC2)!!.sdk)
        until { linked(user, FLIC2) != null }
        // Done with the name field still empty does not move on to BpbSuccessTest.
        naming.findViewById<Button>(R.id.doneButton).performClick()
        assertFalse(started(BpbSuccessTest::class.java))
        naming.findViewById<EditText>(R.id.buttonName).setText("Backpack")
        naming.findViewById<Button>(R.id.doneButton).performClick()

        val test = open(BpbSuccessTest::class.java)
        // The nickname reaches the backend, the Room record and the library's own button entry.
        until { linked(user, FLIC2)?.get("nickname") == "Backpack" }
        assertEquals("Backpack", stored(FLIC2)!!.nickname)
        assertEquals("Backpack", Flic2Manager.getInstance().getButtonByBdAddr(FLIC2).name)
        val continueButton = test.findViewById<Button>(R.id.buttonContinue)
        // Continue stays disabled until the button is double-clicked on the test screen. That
        // click also shows the success dialog and plays the success sound.
        assertFalse(continueButton.isEnabled)
        Flic2Manager.doubleClick(FLIC2)
        until { continueButton.isEnabled }
        assertEquals(app.getString(R.string.bpb_successful_test_message),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertTrue(played(R.raw.success))
        // The test screen keeps the double click from raising a panic.
        settle()
        assertFalse(started(EmergencyActivity::class.java))

        // Continue leads to BpbFailTest. Its sound button plays the failure sound, and its Done
        // goes back to MainActivity.
        continueButton.performClick()
        val fail = open(BpbFailTest::class.java)
        fail.findViewById<Button>(R.id.buttonPlaySound).performClick()
        assertTrue(played(R.raw.failure))
        fail.findViewById<Button>(R.id.buttonDone).performClick()
        awaitStarted(MainActivity::class.java)
    }

    @Test
    fun swipingButtonsAwayDelinksAndForgetsThem() {
        val user = user()
        pairedButton(user, "Keys")
        // Starting the scanner on the running service lets a second button in range be found and
        // linked without the pairing screens.
        BluetoothService.instance.startScanner()
        Flic2Manager.putInRange(SECOND)
        until { linked(user, SECOND) != null }
        // Stored buttons that their library no longer knows are left out of the list.
        runBlocking(Dispatchers.IO) {
            AppRoomDatabase.getDatabase(app, GlobalScope).bluetoothDao().apply {
                insert(Bluetooth("u1", "", "80:E4:DA:70:00:08", "", "Bag", 0, 0, 0, null, 1))
                insert(Bluetooth("u2", "", "80:E4:DA:70:00:09", "", "Bike", 0, 0, 0, null, 2))
            }
        }
        val list = open(BpbMain::class.java, Intent(app, BpbMain::class.java))
        val rows = list.findViewById<RecyclerView>(R.id.bluetoothButtonRecycler)
        // Waiting for position 1 makes sure both rows are laid out. SECOND comes first and Keys
        // second, and the two inserted records are absent.
        until { rows.findViewHolderForAdapterPosition(1) != null }
        assertEquals("Keys", rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.cellLabel).text.toString())
        assertEquals(listOf(SECOND, FLIC2), list.bluetoothButtons.map { it.macAddress })

        // The second row is swiped while the first row's removal waits on the button library, and
        // the server answers it only after that removal.
        val server = Semaphore(0)
        // Released by the thread once it is inside StandInBackend.inspect, so the second swipe
        // starts only after the backend is held.
        val held = Semaphore(0)
        try {
            // Holding Flic2Manager's class monitor blocks library calls that lock it. The first
            // swipe's library removal therefore stalls while its backend delink still goes
            // through.
            synchronized(Flic2Manager::class.java) {
                swipeLeft(rows, 0)
                until { linked(user, SECOND) == null }
                // The thread stays inside inspect until server is released, so the backend's
                // answer to the second swipe (FLIC2) waits.
                thread { StandInBackend.inspect { held.release(); server.acquire() } }
                held.acquire()
                swipeLeft(rows, 1)
            }
            // The second row leaves the list while its server answer is still held back.
            until { rows.adapter!!.itemCount == 1 }
        } finally {
            // Released in finally, so the thread and the backend it holds are freed even when a
            // wait above fails.
            server.release()
        }
        // With both buttons gone from the backend, Room and the library, the service stops and the
        // list ends up empty.
        until { linked(user, FLIC2) == null }
        until { listOf(SECOND, FLIC2).all { stored(it) == null && Flic2Manager.getInstance().getButtonByBdAddr(it) == null } }
        awaitStopped(BluetoothService::class.java)
        until { rows.adapter!!.itemCount == 0 }
    }

    @Test
    fun pairingWaitsForTheTermsAndTheLocationPermission() {
        user()
        val terms = open(BpbTerms::class.java, Intent(app, BpbTerms::class.java))
        val pairView = terms.findViewById<View>(R.id.pairView)
        // Accept without the checkbox shows the refusal dialog and keeps pairView hidden.
        terms.findViewById<Button>(R.id.termsAcceptButton).performClick()
        val refusal = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.bpb_error_accept_terms), shadowOf(refusal).message.toString())
        assertFalse(pairView.isShown)
        refusal.dismiss()

        terms.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        terms.findViewById<Button>(R.id.termsAcceptButton).performClick()
        assertTrue(pairView.isShown)
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)

        // Refused once: the user may press pair and be asked again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(location[0], true)
        terms.findViewById<Button>(R.id.pairButton).performClick()
        terms.onRequestPermissionsResult(22220, location, denied)
        // A denial while the rationale is still offered shows no new dialog: the latest dialog is
        // still the refusal.
        assertSame(refusal, ShadowAlertDialog.getLatestAlertDialog())

        // Refused for good: only the settings can allow it now.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(location[0], false)
        terms.findViewById<Button>(R.id.pairButton).performClick()
        // With the rationale off, the same denial shows the location-required dialog, and the
        // scanner is never started.
        terms.onRequestPermissionsResult(22220, location, denied)
        assertEquals(app.getString(R.string.bluetooth_location_required_message),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertFalse(started(BpbScanner::class.java))
    }

    @Test
    fun theScannerGivesUpAfterTenSecondsOrWithBluetoothOff() {
        user()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        open(BpbScanner::class.java, Intent(app, BpbScanner::class.java))
        awaitService(BluetoothService::class.java)
        // With no button in range, the scanner starts BpbError on its own and the service stops.
        val timedOut = open(BpbError::class.java, awaitStarted(BpbError::class.java, 15_000))
        awaitStopped(BluetoothService::class.java)
        // The timeout's error screen lacks the bpb_error_alt text, which the Bluetooth-off screen
        // below shows.
        assertFalse(screenText(timedOut).contains(app.getString(R.string.bpb_error_alt)))
        // After the service has stopped, a button coming into range is not added to the library.
        Flic2Manager.putInRange(FLIC2)
        settle()
        assertNull(Flic2Manager.getInstance().getButtonByBdAddr(FLIC2))

        // Only the adapter's state is changed here, with no broadcast. The scanner reopened by Try
        // Again has to read that state to go straight to the Bluetooth-off error.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF)
        timedOut.findViewById<Button>(R.id.buttonTryAgain).performClick()
        open(BpbScanner::class.java)
        val off = open(BpbError::class.java)
        assertEquals(app.getString(R.string.bpb_error_alt), off.findViewById<TextView>(R.id.errorText).text.toString())
        off.findViewById<Button>(R.id.buttonMaybeLater).performClick()
        awaitStarted(MainActivity::class.java)
    }

    @Test
    fun aButtonFoundAfterTheScannerIsRecreatedIsNotTimedOut() {
        user()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        open(BpbScanner::class.java, Intent(app, BpbScanner::class.java))
        awaitService(BluetoothService::class.java)
        // The scanner is recreated while its service runs. The button found afterwards opens
        // BpbName, and 11 seconds later no BpbError has started.
        opened.last().recreate()
        Flic2Manager.putInRange(FLIC2)
        awaitStarted(BpbName::class.java)
        settle(11_000)
        assertFalse(started(BpbError::class.java))
    }
}
