package com.melrorel.campusshield.featureOverlays.maps

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.squareup.picasso.PicassoProvider
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.backend.StandInBackend
import stubs.backend.User
import java.time.Duration

/** What the map, bus, resource and my-location tests share: a signed-in home, its overlays, the device's place. */
abstract class MapsCase : AppCase() {

    lateinit var user: User

    /** A signed-in user who allowed location. */
    fun signIn(): User {
        // Granted before sign-in and launch, so location is already allowed when the app first
        // checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        user = signedIn()
        return user
    }

    /** Home for a signed-in user who allowed location. */
    fun home(): MainActivity {
        signIn()
        return launch<MainActivity>()
    }

    /** Where the device last was, as its GPS reported it. */
    fun deviceAt(lat: Double, lng: Double) {
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 5f
            // Stamped with the current wall and elapsed clocks, so the fix reads as just taken.
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** A home tile's click, as the home page broadcasts it; returns the overlay MainActivity shows. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> openFeature(main: MainActivity, feature: String, label: String): T {
        // The action name and both extras must match what MainActivity listens for.
        LocalBroadcastManager.getInstance(main).sendBroadcast(
            Intent("feature-click").putExtra("feature", feature).putExtra("featureLabel", label))
        var overlay: Fragment? = null
        until {
            overlay = main.supportFragmentManager.findFragmentById(R.id.featureOverlay)
            // Waits until the overlay is on screen, not merely added to the fragment manager.
            overlay?.view?.isShown == true
        }
        // Unchecked: if T is wrong, this fails with a ClassCastException at the caller.
        return overlay as T
    }

    /** The stand-in map an overlay's MapView hands out. */
    fun mapIn(view: View): GoogleMap {
        var map: GoogleMap? = null
        // The callback can come after getMapAsync returns, hence the wait.
        view.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        until { map != null }
        return map!!
    }

    /** Lets time pass on the main looper's clock (delays, animations, batches). */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** The requests the stand-in answered for a user on a path. */
    fun requests(userId: Int, path: String): Int = StandInBackend.inspect { s ->
        s.requestLog.count { it["userId"] == userId && it["path"] == path }
    }

    /** Waits for the app to open something with ACTION_VIEW, and returns that intent. */
    fun awaitView(): Intent {
        var found: Intent? = null
        until {
            // Drains the started-activity queue; intents that are not ACTION_VIEW are used up and
            // dropped, and anything after the first VIEW stays queued.
            var next = nextStarted()
            while (next != null && found == null) {
                if (next.action == Intent.ACTION_VIEW) found = next
                next = nextStarted()
            }
            found != null
        }
        return found!!
    }
}
