package com.melrorel.campusshield.features.panic

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.services.PanicService
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import stubs.backend.StandInBackend

/**
 * The panic area's fixtures: a signed-in user with the institution's settings, a fix at campus,
 * the emergency screen and the service as the system runs them; each test ends what it started.
 */
abstract class PanicCase : AppCase() {
    /**
     * Controllers are kept so that endThePanic can destroy whatever a test started.
     */
    private val services = mutableListOf<ServiceController<PanicService>>()
    /**
     * The same for the emergency screens.
     */
    private val screens = mutableListOf<ActivityController<EmergencyActivity>>()

    /**
     * The time defaults to the moment of the call, not the start of the test.
     */
    fun location(lat: Double, lng: Double, at: Long = System.currentTimeMillis()) =
        Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 5f; time = at }

    val locationManager get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /** A last known fix inside institution 157's geofence. */
    fun atCampus() = locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(42.3455, -71.0955))

    /** The emergency screen, started with this intent and shown. */
    fun emergency(intent: Intent): EmergencyActivity =
        Robolectric.buildActivity(EmergencyActivity::class.java, intent).also { screens += it }.setup().get()

    /** Runs the service that the app asked the system to start, as the system would. */
    fun runStartedService(): ServiceController<PanicService> {
        var intent: Intent? = null
        // nextStartedService removes the intent it returns, so it is captured on the first
        // non-null read.
        until { shadowOf(app).nextStartedService?.also { intent = it } != null }
        assertEquals(PanicService::class.java.name, intent!!.component?.className)
        // Delivered with flags 0 and start ID 1.
        return Robolectric.buildService(PanicService::class.java, intent).create().startCommand(0, 1).also { services += it }
    }

    /** The panic that the stand-in's dispatch received from this user. */
    fun panicOf(email: String) = StandInBackend.inspect { s -> s.panics.values.lastOrNull { it.panic["email"] == email } }

    class Raised(val screen: EmergencyActivity, val service: ServiceController<PanicService>, val panic: stubs.backend.Panic)

    /** A panic raised from the emergency screen's own start, answered by dispatch, at the PIN screen. */
    fun answeredPanic(email: String): Raised {
        /**
         * panicType 2, as the widget sends it.
         */
        val screen = emergency(Intent(app, EmergencyActivity::class.java).putExtra("panicType", 2))
        val service = runStartedService()
        until { panicOf(email) != null }
        /**
         * The PIN directions show only once dispatch has answered.
         */
        until { screenText(screen).contains(app.getString(R.string.emergency_pin_directions)) }
        return Raised(screen, service, panicOf(email)!!)
    }

    /** The system recreates the screen for a configuration change it does not handle itself (the dark theme coming on). */
    fun recreate(screen: EmergencyActivity): EmergencyActivity = screens.single { it.get() === screen }.recreate().get()

    /** The system destroys a finished screen. */
    fun destroy(screen: EmergencyActivity) {
        // single throws for a screen that was not started through emergency().
        screens.single { it.get() === screen }.pause().stop().destroy()
    }

    /** Waits for the app to start an activity for this action (the dialer, a call), and returns its intent. */
    fun awaitAction(action: String): Intent {
        var found: Intent? = null
        // nextStarted removes each intent it reads; those of other actions passed on the way are
        // dropped.
        until { generateSequence { nextStarted() }.firstOrNull { it.action == action }?.also { found = it } != null }
        return found!!
    }

    fun enterPin(screen: EmergencyActivity, pin: String) {
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.emergencySecurePin) as PinFragment
        val input = fragment.requireView().findViewById<EditText>(R.id.hiddenInput)
        input.setText(pin)
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /** The system ends a service that was stopped (by itself or by the app). */
    fun destroy(service: ServiceController<PanicService>) {
        // Removed first, so endThePanic does not destroy it a second time.
        services -= service
        service.destroy()
    }

    @After
    fun endThePanic() {
        // Screens already taken down by destroy() are skipped.
        screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // Copied first, because destroy removes entries from services.
        services.toList().forEach { destroy(it) }
        app.activePanic = false
        // Resets the shared state for the next test.
        StandInBackend.inspect { it.dispatchOnline = true }
        // Time for late callbacks to finish before the next test starts.
        settle(200)
    }
}
