/*
 * Drives the bus-tracker overlay, opened from the home page, through MapsCase's helpers. The first
 * test waits for two buses on the overlay's map, then follows the schedule button through the
 * routes, stops and stop-detail screens, checking that the overlay's label reaches each of them.
 * The second test counts the backend's requests on the bus-locations path while the main looper's
 * clock is advanced. It checks that polling runs every five seconds, halts while paused and ends
 * once the overlay closes.
 */
package com.melrorel.campusshield.featureOverlays.maps

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.featureOverlays.BusTrackerOverlayFragment
import com.melrorel.campusshield.features.BusTrackerRoutesActivity
import com.melrorel.campusshield.features.BusTrackerStopDetailActivity
import com.melrorel.campusshield.features.BusTrackerStopsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class BusTrackerTest : MapsCase() {

    /**
     * This is the path that requests() counts in the polling test.
     */
    private val locations = "/bustracker/getbuslocations"

    @Test
    fun theTrackerShowsTheBusesAndTheScheduleLeadsToAStopsTimes() {
        val main = home()
        val overlay = openFeature<BusTrackerOverlayFragment>(main, "bus", "Shuttles")
        val map = mapIn(overlay.requireView())
        until { map.markers.size == 2 }
        assertEquals(setOf("Loop Bus 1", "Express Bus 2"), map.markers.map { it.title }.toSet())
        assertTrue(map.markers.all { it.icon.resourceId == R.drawable.bus })
        // The stand-in's buses drive between their stops, all near 42.35,-71.08.
        assertTrue(map.markers.all { it.position.latitude in 42.34..42.36 && it.position.longitude in -71.10..-71.05 })

        overlay.requireView().findViewById<Button>(R.id.scheduleButton).performClick()
        val routes = open(BusTrackerRoutesActivity::class.java)
        val routeList = routes.findViewById<RecyclerView>(R.id.busRouteRecycler)
        // Rows are compared in order, so the routes must appear as Campus Loop, then Downtown
        // Express.
        until { texts(routeList) == listOf("Campus Loop", "Downtown Express") }
        // The label passed to openFeature heads this screen, not a fixed title, and the detail
        // screen below as well.
        assertEquals("Shuttles", routes.findViewById<TextView>(R.id.busTrackerLabel).text.toString())

        // Row 0 is Campus Loop. Further down, row 2 of its stops is North Dorms.
        clickRow(routeList, 0)
        val stops = open(BusTrackerStopsActivity::class.java)
        val stopList = stops.findViewById<RecyclerView>(R.id.busRouteRecycler)
        until { texts(stopList) == listOf("Library", "Student Center", "North Dorms") }

        clickRow(stopList, 2)
        val detail = open(BusTrackerStopDetailActivity::class.java)
        assertEquals("North Dorms", detail.findViewById<TextView>(R.id.stopName).text.toString())
        assertEquals("Shelter by Hall B", detail.findViewById<TextView>(R.id.pickupInfo).text.toString())
        // The pickup times are joined with a comma and a space.
        assertEquals("08:20, 08:50, 09:20", detail.findViewById<TextView>(R.id.pickupTimes).text.toString())
        assertEquals("Shuttles", detail.findViewById<TextView>(R.id.busTrackerLabel).text.toString())
    }

    @Test
    fun theBusesAreFetchedEveryFiveSecondsWhileTheTrackerIsOpenAndNoLonger() {
        val main = home()
        val map = mapIn(openFeature<BusTrackerOverlayFragment>(main, "bus", "Bus Tracker").requireView())
        until { map.markers.size == 2 }
        // The count is taken only after the first markers appear, so the later checks compare
        // against a fetch already made.
        val first = requests(user.id, locations)

        // Five seconds of looper time should bring another fetch.
        advance(5_000)
        until { requests(user.id, locations) > first }
        settle()
        // Each fetch redraws the buses rather than adding to them.
        assertEquals(2, map.markers.size)

        // Paused for longer than a wait, the tracker fetches nothing, and fetches again once resumed.
        val home = opened.last()
        home.pause()
        settle()
        val atPause = requests(user.id, locations)
        repeat(2) { advance(5_000) }
        settle()
        assertEquals(atPause, requests(user.id, locations))
        home.resume()
        // Resuming fetches at once, without a wait, and again 5 s later, so the count must pass
        // atPause + 1.
        until { requests(user.id, locations) > atPause }
        advance(5_000)
        until { requests(user.id, locations) > atPause + 1 }

        main.findViewById<TextView>(R.id.closeMapOverlay).performClick()
        until { main.supportFragmentManager.findFragmentById(R.id.featureOverlay) == null }
        settle()
        val atClose = requests(user.id, locations)
        // For fifteen seconds after closing, plus a further settle, no request may be added.
        repeat(3) { advance(5_000) }
        settle(1000)
        assertEquals(atClose, requests(user.id, locations))
    }
}
