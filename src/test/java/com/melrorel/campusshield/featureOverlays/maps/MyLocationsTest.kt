/*
 * Exercises My Locations: the list of a user's saved places, the form that adds one, and
 * LocationService, which follows the device's position and address. KnownPlaces shadows Geocoder
 * with a shared list of addresses and with switches that make it throw or answer null. It also
 * records whether it was asked on the main thread. The test class installs the shadow, seeds 12
 * Main St before each test and resets everything after. Tests start the service through
 * Robolectric and register it for binding, seed points of interest in StandInBackend, drive the
 * screens and compare what the backend stored.
 */
package com.melrorel.campusshield.featureOverlays.maps

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accesspoints.APLocationsActivity
import com.melrorel.campusshield.accesspoints.MyLocationsActivity
import com.melrorel.campusshield.dataAdapters.LocationsListAdapter
import com.melrorel.campusshield.main.ModalActivity
import com.melrorel.campusshield.main.UserActionAdapter
import com.melrorel.campusshield.services.LocationService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo
import stubs.backend.Rec
import stubs.backend.StandInBackend
import stubs.backend.rec
import java.io.IOException
import java.util.Locale
import kotlin.math.abs

/** The device's geocoding service: the places it knows, by position and by written address. */
@Implements(Geocoder::class)
class KnownPlaces {
    /**
     * This state is shared by every Geocoder the app creates, so tests change it here and
     * stopService() puts it back.
     */
    companion object {
        val places = mutableListOf<Address>()
        /**
         * When false, both lookups throw IOException, which the form test expects to end in its
         * try-later error.
         */
        var reachable = true
        /** A phone without a geocoding backend answers null. */
        var backend = true
        /**
         * It is set before the other checks, so even a lookup that throws or answers null counts
         * if it ran on the main thread.
         */
        var askedOnMain = false
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address>? {
        if (Looper.myLooper() == Looper.getMainLooper()) askedOnMain = true
        if (!reachable) throw IOException("Geocoding service unavailable")
        if (!backend) return null
        // Matches places within 0.001 degrees on both axes. A device at 39.7990, -89.6440 finds 12
        // Main St, while the form's 39.81 is 0.011 away and finds nothing.
        return places.filter { abs(it.latitude - latitude) < 1e-3 && abs(it.longitude - longitude) < 1e-3 }.take(maxResults)
    }

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address>? {
        if (Looper.myLooper() == Looper.getMainLooper()) askedOnMain = true
        if (!reachable) throw IOException("Geocoding service unavailable")
        if (!backend) return null
        // A written address matches only if it starts with number, street and a comma, and ends
        // with the postal code. So 12 Main St, Springfield, IL 62701 finds the seeded place, while
        // 1 Nowhere Rd, Springfield, IL 62702 finds none.
        return places.filter { locationName.startsWith("${it.subThoroughfare} ${it.thoroughfare},") && locationName.endsWith(it.postalCode) }
            .take(maxResults)
    }
}

@Config(shadows = [KnownPlaces::class])
class MyLocationsTest : MapsCase() {
    /**
     * The controller is kept so stopService() can destroy the service. A test that destroys the
     * service itself clears this field, so it is not destroyed twice.
     */
    private var service: ServiceController<LocationService>? = null
    private val insert = "/mobile/insertpointofinterest"

    @Before
    fun mainStreet() {
        // Its coordinates equal the deviceAt() position the tests use, so a reverse lookup from
        // there finds it.
        KnownPlaces.places += Address(Locale.US).apply {
            subThoroughfare = "12"; thoroughfare = "Main St"; locality = "Springfield"; adminArea = "IL"; postalCode = "62701"
            latitude = 39.7990; longitude = -89.6440
        }
    }

    @After
    fun stopService() {
        service?.destroy()
        KnownPlaces.places.clear()
        KnownPlaces.reachable = true
        KnownPlaces.backend = true
        KnownPlaces.askedOnMain = false
    }

    /** LocationService as the system would start and bind it for MyLocationsActivity. */
    private fun locationService(): LocationService {
        val intent = Intent(app, LocationService::class.java)
        // Runs create(), then one start command with startId 1, the way the system would start the
        // service.
        val controller = Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)
        service = controller
        // Registers the service's binder for this intent, so an activity that binds to
        // LocationService connects to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            ComponentName(app, LocationService::class.java), controller.get().onBind(intent))
        return controller.get()
    }

    /**
     * Adds a record to the user's points of interest and returns it. The id comes from the
     * backend's counter, and user must already be set by signIn().
     */
    private fun poi(name: String, address: String): Rec = StandInBackend.inspect { s ->
        rec("id" to s.nextId(), "category" to "other", "name" to name, "address" to address, "latitude" to 39.8,
            "longitude" to -89.65, "bssid" to null, "ssid" to null, "appName" to "FrogShield").also { user.pointsOfInterest += it }
    }

    /**
     * toList copies the records inside inspect, so the list a test holds does not change with
     * later backend updates.
     */
    private fun stored(): List<Rec> = StandInBackend.inspect { user.pointsOfInterest.toList() }

    private fun myLocations(intent: Intent = Intent(app, MyLocationsActivity::class.java)): MyLocationsActivity =
        open(MyLocationsActivity::class.java, intent)

    /** The home page's "My Locations" action. */
    private fun clickMyLocationsAction(main: MainActivity) {
        val actions = main.findViewById<RecyclerView>(R.id.actionRecycler)
        // The My Locations action is taken to be the last one. Scrolling and waiting make sure its
        // row is bound before it is read.
        val last = actions.adapter!!.itemCount - 1
        actions.scrollToPosition(last)
        until { actions.findViewHolderForAdapterPosition(last) != null }
        val cell = actions.findViewHolderForAdapterPosition(last)!!.itemView
        // The label is checked first, so a change in the order of actions fails here instead of
        // clicking some other action.
        assertEquals(key(R.string.ap_title_plural), cell.findViewById<TextView>(R.id.featureLabel).text.toString())
        cell.findViewById<View>(R.id.featureBox).performClick()
    }

    /**
     * The form opens for category other at 39.81, -89.66. That lies outside KnownPlaces'
     * 0.001-degree match of 12 Main St, so the form's own position has no known address.
     */
    private fun form(bssid: String? = null): APLocationsActivity = launch(Intent(app, APLocationsActivity::class.java)
        .putExtra("type", "other").putExtra("latitude", 39.81).putExtra("longitude", -89.66).putExtra("bssid", bssid))

    private fun fill(form: APLocationsActivity, name: String, line1: String, zip: String) {
        form.findViewById<EditText>(R.id.locationName).setText(name)
        form.findViewById<EditText>(R.id.addressLn1).setText(line1)
        // City and state are always Springfield and IL. Only the name, the first address line and
        // the zip vary, and save is pressed at once.
        form.findViewById<EditText>(R.id.city).setText("Springfield")
        form.findViewById<EditText>(R.id.state).setText("IL")
        form.findViewById<EditText>(R.id.zip).setText(zip)
        form.findViewById<View>(R.id.saveLocation).performClick()
    }

    /** The dialog the form reports its outcome in. */
    private fun outcome(message: Int): AlertDialog {
        // Waits for a showing alert dialog whose title is the given message's text. Success and
        // failure are both reported this way, so the title tells them apart.
        until { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title?.toString() == key(message) } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun aUserWithoutLocationsIsShownTheModalThenTheirList() {
        val main = home()
        // Waits for the home page's single check for saved locations, so the click below meets a
        // user known to have none.
        until { requests(user.id, "/mobile/doesuserhavepointsofinterest") == 1 }
        settle()
        clickMyLocationsAction(main)
        val modal = open(ModalActivity::class.java)
        assertTrue(key(R.string.myLocations_upper_text) in screenText(modal))
        modal.findViewById<View>(R.id.modalActionButton).performClick()
        awaitStarted(MyLocationsActivity::class.java)
        // The modal finishes itself once it has opened the list.
        assertTrue(modal.isFinishing)
    }

    @Test
    fun theListOpensFromHomeAndAddingALocationSendsItWithTheDevicesAddress() {
        // The device sits on 12 Main St, and the service starts before sign-in so it can resolve
        // the address the form is later filled with.
        deviceAt(39.7990, -89.6440)
        val lookup = locationService()
        signIn()
        poi("Library carrel ", "1 College Ave, Springfield, IL, 62701")
        val main = launch<MainActivity>()
        val actions = main.findViewById<RecyclerView>(R.id.actionRecycler)
        // Waits until the adapter knows the user has saved locations, so the action opens the list
        // instead of the modal.
        until { (actions.adapter as UserActionAdapter).hasUserSetLocations }
        clickMyLocationsAction(main)

        val started = awaitStarted(MyLocationsActivity::class.java)
        val list = myLocations(started)
        // Opening the list also starts LocationService.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val rows = list.findViewById<RecyclerView>(R.id.locationsRecycler)
        until { "Library carrel " in texts(rows) }
        assertTrue("1 College Ave, Springfield, IL, 62701" in texts(rows))

        // The service must hold its address before the form opens, because the form is filled from
        // it.
        until { lookup.address != null }
        list.findViewById<View>(R.id.addLocation).performClick()
        // The first item of the add dialog's list leads to the residence category checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val form = open(APLocationsActivity::class.java)
        assertEquals("12 Main St", form.findViewById<EditText>(R.id.addressLn1).text.toString())
        assertEquals("Springfield", form.findViewById<EditText>(R.id.city).text.toString())
        assertEquals("IL", form.findViewById<EditText>(R.id.state).text.toString())
        assertEquals("62701", form.findViewById<EditText>(R.id.zip).text.toString())

        form.findViewById<EditText>(R.id.locationName).setText("Home")
        form.findViewById<EditText>(R.id.locationDetails).setText("Apt 2")
        form.findViewById<View>(R.id.saveLocation).performClick()
        until { stored().size == 2 }
        val added = stored().last()
        assertEquals("residence", added["category"])
        // The name and the details are sent joined by a space.
        assertEquals("Home Apt 2", added["name"])
        // The service's address is sent with commas between all parts, unlike a typed address. The
        // coordinates are the device's, not the form's 39.81, -89.66.
        assertEquals("12 Main St, Springfield, IL, 62701", added["address"])
        assertEquals(39.7990, added["latitude"] as Double, 1e-9)
        assertEquals(-89.6440, added["longitude"] as Double, 1e-9)

        outcome(R.string.ap_location_submitted_successfully).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitStarted(MainActivity::class.java)
        // The geocoder, which may go to the network, was asked off the main thread by the service and the form.
        assertFalse(KnownPlaces.askedOnMain)
    }

    @Test
    fun withoutAGeocodingBackendTheServiceKeepsNoAddressAndTheFormSendsTheTypedOne() {
        // With no backend, both lookups answer null instead of a list.
        KnownPlaces.backend = false
        deviceAt(39.7990, -89.6440)
        var lookup: LocationService? = null
        // crashesDuring gathers whatever is thrown meanwhile, and the test expects that list to be
        // empty.
        val crashes = crashesDuring {
            lookup = locationService()
            signIn()
            fill(form(), "Home", "12 Main St", "62701")
            outcome(R.string.ap_location_submitted_successfully)
        }
        assertEquals(emptyList<Throwable>(), crashes)
        // A typed address is sent with no comma before the zip, and its position is the form's
        // extra, 39.81.
        assertEquals("12 Main St, Springfield, IL 62701", stored().single()["address"])
        assertEquals(39.81, stored().single()["latitude"] as Double, 1e-9)
        // The service still takes the device's latitude; only the address stays null.
        assertEquals(39.7990, lookup!!.lastKnownLat, 1e-9)
        assertNull(lookup!!.address)
    }

    @Test
    fun aFormClosedBeforeTheReplyStillSendsTheLocationAndShowsNoDialog() {
        signIn()
        val form = form()
        val crashes = crashesDuring {
            // The save and the form's destruction run one right after the other inside a single
            // inspect block.
            StandInBackend.inspect {
                fill(form, "Home", "12 Main St", "62701")
                opened.last().pause().stop().destroy()
            }
            // The record must still arrive after the form is gone.
            until { stored().size == 1 }
            settle()
        }
        assertEquals(emptyList<Throwable>(), crashes)
        // No alert dialog was ever shown, so there is no latest one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun aServiceStartedTwiceHearsNoMoreLocationsOnceStopped() {
        signIn()
        val lookup = locationService()
        // The two start commands use startId 1 and 2, with the looper settled between them.
        settle(100)
        service!!.startCommand(0, 2)
        settle(100)
        service!!.destroy()
        // Cleared so that stopService() does not destroy the service a second time.
        service = null
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A fix at 12 Main St after the destroy must reach no listener left behind by either
        // start.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.7990; longitude = -89.6440; time = System.currentTimeMillis()
        })
        settle()
        // The latitude stays 0.0, so no location update reached the service.
        assertEquals(0.0, lookup.lastKnownLat, 0.0)
    }

    @Test
    fun swipingALocationLeftDeletesIt() {
        locationService()
        signIn()
        poi("Gym ", "5 Oak St, Springfield, IL, 62701")
        poi("Office ", "9 Elm St, Springfield, IL, 62701")
        poi("Studio ", "3 Pine St, Springfield, IL, 62701")
        val rows = myLocations().findViewById<RecyclerView>(R.id.locationsRecycler)
        until { "Studio " in texts(rows) }
        // Collects the names of any threads other than main that report a row's removal to the
        // adapter.
        val offMain = mutableListOf<String>()
        rows.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                if (Looper.myLooper() != Looper.getMainLooper()) offMain += Thread.currentThread().name
            }
        })

        // The second row goes while the first one's reply is still on its way to the list.
        StandInBackend.inspect { swipeLeft(rows, 0) }
        // The main looper is left alone here, so the reply waits in its queue.
        val end = System.currentTimeMillis() + 10_000
        // Polls the backend on real time, for up to 10 s, without running the main looper.
        while (requests(user.id, "/mobile/deleteuserpointofinterest") < 1) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        // After a short real-time pause, the second delete is made directly on the adapter at
        // index 1, while the reply to the first is still queued.
        Thread.sleep(300)
        (rows.adapter as LocationsListAdapter).deleteItem(1)
        until { stored().map { it["name"] } == listOf("Studio ") }
        until { "Gym " !in texts(rows) && "Office " !in texts(rows) }
        assertTrue("Studio " in texts(rows))
        // Every removal was reported on the main thread.
        assertEquals(emptyList<String>(), offMain)

        // A delete the server refuses leaves the row in its place.
        StandInBackend.inspect { user.token = "revoked" }
        swipeLeft(rows, 0)
        settle()
        assertEquals(1, stored().size)
        assertEquals(1, rows.adapter!!.itemCount)
        // The refused row slides back to a translationX of 0.
        until { rows.findViewHolderForAdapterPosition(0)?.itemView?.translationX == 0f }
    }

    @Test
    fun theFormWantsItsFieldsAndAGeocoderBeforeItSendsAnything() {
        signIn()
        val form = form()
        // A name made of only a space counts as missing.
        fill(form, " ", "12 Main St", "62701")
        until { key(R.string.ap_error_non_optional_fields) in screenText(form) }
        // An empty zip also stops the save.
        fill(form, "Home", "12 Main St", "")
        settle()
        // With the geocoder throwing, a complete form ends in the try-later error and still sends
        // nothing.
        KnownPlaces.reachable = false
        fill(form, "Home", "12 Main St", "62701")
        until { key(R.string.error_try_later) in screenText(form) }
        settle()
        // None of the three attempts reached the insert path.
        assertEquals(0, requests(user.id, insert))
    }

    @Test
    fun onWifiAnUnknownAddressIsSentAsTypedWithTheAccessPointIfItIsThere() {
        // Connects the device to Wi-Fi with this BSSID and SSID. The form is then given the same
        // BSSID.
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setBSSID("aa:bb:cc:dd:ee:ff")
        shadowOf(wifi).setSSID("CampusNet")
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifi)
        signIn()
        val form = form(bssid = "aa:bb:cc:dd:ee:ff")
        fill(form, "Studio", "1 Nowhere Rd", "62702")
        // The typed address matches no known place, so the form asks before sending it, and the
        // positive button sends it.
        val question = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { stored().size == 1 }
        val added = stored().single()
        assertEquals("1 Nowhere Rd, Springfield, IL 62702", added["address"])
        assertEquals(39.81, added["latitude"] as Double, 1e-9)
        // The access point's BSSID and SSID are stored with the record.
        assertEquals("aa:bb:cc:dd:ee:ff", added["bssid"])
        assertEquals("CampusNet", added["ssid"])
    }

    @Test
    fun whenTheServerRefusesTheUserTheListStaysEmptyAndTheSaveSaysSo() {
        locationService()
        signIn()
        poi("Gym ", "5 Oak St, Springfield, IL, 62701")
        StandInBackend.inspect { user.token = "revoked" }
        val rows = myLocations().findViewById<RecyclerView>(R.id.locationsRecycler)
        // After a second of settling, the refused list still has no rows, though the backend holds
        // one.
        settle(1000)
        assertEquals(0, rows.adapter!!.itemCount)

        fill(form(), "Home", "12 Main St", "62701")
        outcome(R.string.ap_location_not_submitted)
        // The seeded record remains the only one stored.
        assertEquals(1, stored().size)
    }

    /** A finger drawn leftwards across a row, then the row's slide out. */
    private fun swipeLeft(list: RecyclerView, position: Int) {
        until { list.findViewHolderForAdapterPosition(position) != null }
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // Presses at mid-height, 5 px inside the row's right edge.
        val y = (row.top + row.bottom) / 2f
        val x = row.right - 5f
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, atX: Float, after: Long) {
            val event = MotionEvent.obtain(down, down + after, action, atX, y, 0)
            list.dispatchTouchEvent(event)
            // Recycled after dispatch, since obtain() takes events from a shared pool.
            event.recycle()
        }
        touch(MotionEvent.ACTION_DOWN, x, 0)
        // Ten moves, 16 ms apart, each a tenth of the row further left. A 1000 px row is crossed
        // in 100 px steps, the last one at x minus the full width.
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, x - row.width * step / 10f, step * 16L)
        // Lifts at 176 ms, 16 ms after the last move, a full row's width to the left.
        touch(MotionEvent.ACTION_UP, x - row.width, 176)
        // Twenty steps of 50 ms give the slide-out a second of looper time to finish.
        repeat(20) { advance(50) }
    }
}
