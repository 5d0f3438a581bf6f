/*
 * Checks the safety-map overlay. The overlay places the institution's pins as markers, turns on
 * my-location and centres the camera on the device's fix. For pins that name a marker, it fetches
 * the icon from Google's map icon path. IconHost is a Picasso RequestHandler that answers those
 * icon URLs in-process: it records each requested name and fails with IOException for names
 * outside its set. Before each test, the class puts a Picasso instance that includes IconHost into
 * Picasso's private static singleton field, and after the test it puts the previous value back.
 * App code that goes through that singleton therefore reaches IconHost.
 */
package com.melrorel.campusshield.featureOverlays.maps

import android.graphics.Bitmap
import android.widget.TextView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.featureOverlays.SafetyMapOverlayFragment
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.backend.StandInBackend
import stubs.backend.rec
import java.io.IOException

/**
 * Google's map icon files (https://maps.google.com/mapfiles/ms/icons/<name>), which a run can't
 * fetch: it serves a plain square for the icon names it knows and a 404 for anything else.
 */
class IconHost(private val names: Set<String>) : RequestHandler() {
    /**
     * Filled from Picasso's loader threads, which is why both this class and the test's polling
     * loop lock on the list.
     */
    val asked = mutableListOf<String>()

    /**
     * Only that host with the icon path prefix is claimed. Every other URI falls through to
     * Picasso's built-in handlers.
     */
    override fun canHandleRequest(data: Request) =
        data.uri.host == "maps.google.com" && data.uri.path.orEmpty().startsWith("/mapfiles/ms/icons/")

    override fun load(request: Request, networkPolicy: Int): Result {
        // For example, ".../mapfiles/ms/icons/red-dot.png" gives "red-dot.png". The path cannot be
        // null here, because canHandleRequest already matched it.
        val name = request.uri.path!!.removePrefix("/mapfiles/ms/icons/")
        synchronized(asked) { asked += name }
        // Picasso treats the thrown IOException as a failed load, so the app sees this icon as
        // unavailable.
        if (name !in names) throw IOException("HTTP 404 for ${request.uri}")
        // Every known name gets the same blank 32x32 ARGB bitmap, reported as loaded from the
        // network.
        return Result(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK)
    }
}

class SafetyMapTest : MapsCase() {
    private val icons = IconHost(setOf("red-dot.png", "blue-dot.png"))
    /**
     * Picasso's private static field "singleton", opened by reflection so the tests can read and
     * replace it.
     */
    private val singleton = Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }
    private var picassoBefore: Any? = null

    @Before
    fun picassoReachesTheIconHost() {
        // Saved as it is, including null when no instance has been built yet, so restorePicasso
        // can put it back unchanged.
        picassoBefore = singleton.get(null)
        singleton.set(null, Picasso.Builder(app).addRequestHandler(icons).build())
    }

    @After
    fun restorePicasso() {
        val ours = singleton.get(null) as Picasso
        // The field is restored before shutdown because Picasso refuses to shut down the instance
        // held as its singleton.
        singleton.set(null, picassoBefore)
        ours.shutdown()
    }

    @Test
    fun theMapShowsTheInstitutionsPinsAroundTheUser() {
        // The camera assertions below expect these same coordinates as the camera's target.
        deviceAt(42.3449, -71.0958)
        val main = home()
        val overlay = openFeature<SafetyMapOverlayFragment>(main, "map", "Campus Map")
        assertEquals("Campus Map", overlay.requireView().findViewById<TextView>(R.id.mapLabel).text.toString())
        val map = mapIn(overlay.requireView())
        // Institution 157 has three seeded pins.
        until { map.markers.size == 3 }

        // associateBy keeps one marker per title, so the key-set check also proves the three
        // titles are distinct.
        val pins = map.markers.associateBy { it.title }
        assertEquals(setOf("Campus Police HQ", "Blue Light Phone - Library", "Safe Walk Pickup"), pins.keys)
        val hq = pins.getValue("Campus Police HQ")
        assertEquals("Open 24 hours", hq.snippet)
        assertEquals(42.3451, hq.position.latitude, 1e-9)
        assertEquals(-71.0952, hq.position.longitude, 1e-9)
        // The seeded pins name no icon: the map's default pin.
        assertTrue(map.markers.all { it.icon == null })
        assertTrue(map.isMyLocationEnabled)
        assertEquals(42.3449, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(-71.0958, map.cameraPosition.target.longitude, 1e-9)

        main.findViewById<TextView>(R.id.closeMapOverlay).performClick()
        until { main.supportFragmentManager.findFragmentById(R.id.featureOverlay) == null }
    }

    @Test
    fun aNamedIconIsFetchedFromGoogleAndAPinWhoseIconIsMissingIsNotDrawn() {
        // One pin names an icon that IconHost serves. The other names an icon that IconHost fails,
        // as a 404 would.
        val added = listOf(
            rec("title" to "Shuttle Stop", "description" to "Red pin", "lat" to 42.3470, "lng" to -71.0990,
                "institutionId" to 157, "marker" to "red-dot.png"),
            rec("title" to "Old Gate", "description" to "Gone icon", "lat" to 42.3480, "lng" to -71.0999,
                "institutionId" to 157, "marker" to "no-such-icon.png"))
        StandInBackend.inspect { it.institutions.getValue(157).mapPins.addAll(added) }
        try {
            val main = home()
            val map = mapIn(openFeature<SafetyMapOverlayFragment>(main, "map", "Safety Map").requireView())
            // The seeded pins arrive without icons. The named-icon pins wait for their fetches.
            until { map.markers.size >= 3 }
            // While the icons are on their way, memory is collected, as it may be on a phone.
            val end = System.currentTimeMillis() + 10_000
            while (synchronized(icons.asked) { icons.asked.size } < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
            System.gc()
            // Each check moves time on by 250 ms until the shuttle's marker joins the three seeded
            // ones.
            until {
                advance(250)
                map.markers.size >= 4
            }
            settle()
            // Exactly four after settle: the failed icon's pin is not added later either.
            assertEquals(4, map.markers.size)
            val shuttle = map.markers.single { it.title == "Shuttle Stop" }
            // The shuttle's marker carries the bitmap IconHost returned.
            assertNotNull(shuttle.icon.bitmap)
            assertNull(map.markers.firstOrNull { it.title == "Old Gate" })
        } finally {
            StandInBackend.inspect { it.institutions.getValue(157).mapPins.removeAll(added) }
        }
    }
}
