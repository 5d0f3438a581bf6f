package com.melrorel.campusshield.features.timer

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PinFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The device's part in running the app's services, which Robolectric only records: each start is
 * delivered to one instance per service (created on first use), stopService and stopSelf destroy
 * it, and a bind reaches that same instance.
 */
class ServiceHost(private val app: Application) {
    /**
     * Linked, so stopAll destroys in creation order.
     */
    private val running = linkedMapOf<Class<out Service>, ServiceController<out Service>>()
    /**
     * Compared by identity: only the very intent a bind recorded is skipped.
     */
    private var lastStart: Intent? = null
    private var startId = 0

    /** Creates the service now, so that a bind the app makes at its start reaches this instance. */
    fun create(type: Class<out Service>): Service = running.getOrPut(type) {
        // onBind runs at creation, and its binder is registered with the shadow, so a bindService
        // for this intent connects to this instance.
        Robolectric.buildService(type).create().also { controller ->
            val intent = Intent(app, type)
            controller.get().onBind(intent)?.let {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, type), it)
            }
        }
    }.get()

    /** Hands on the starts and stops the app asked for since the last call. */
    fun run() {
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            // A bind is recorded as a start of the same intent; the system does not start it again.
            if (intent === lastStart) return@forEach
            lastStart = intent
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            create(type)
            // Start IDs count up across all services, one per start.
            running[type]!!.withIntent(intent).startCommand(0, ++startId)
        }
        // Stops are handled after starts, so a start and a stop in one batch leave nothing
        // running.
        generateSequence { shadow.nextStoppedService }.forEach { destroy(Class.forName(it.component!!.className)) }
        // Also destroys services that called stopSelf.
        running.filter { shadowOf(it.value.get()).isStoppedBySelf }.keys.forEach { destroy(it) }
    }

    private fun destroy(type: Class<*>) {
        // A type that is not running is ignored.
        running.remove(type)?.destroy()
    }

    /**
     * Copied first, because destroy removes entries from running.
     */
    fun stopAll() = running.keys.toList().forEach { destroy(it) }
}

/**
 * The jobs of the safety timer, tips, chat and mental health, on a phone that runs services and
 * has a common phone's screen (Robolectric's default screen is too short for the overlays' lists).
 */
@Config(qualifiers = "w360dp-h640dp")
abstract class AreaCase : AppCase() {
    /**
     * Lazy, so app exists by the time it is first used.
     */
    val host by lazy { ServiceHost(app) }

    /** What a new process would not keep: FileProvider's roots, which name the last test's folders. */
    @Before
    fun forgetFileRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Stops the services, as the screens are closed (receivers left registered would hear the next test's broadcasts). */
    @After
    fun closeUp() {
        // Screens close first; the run then hands on the stops they asked for, and anything still
        // running is destroyed.
        closeOpened()
        host.run()
        host.stopAll()
    }

    /**
     * As until, while time passes on the phone as it does here (the main looper's clock moves on
     * with each wait) and the device runs the services the app starts and stops.
     */
    fun running(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each turn runs the services, then moves the looper 20 ms, then checks the condition.
            host.run()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            // The wall-clock sleep gives background threads time; with the default 10 s this
            // allows at most about 500 turns.
            Thread.sleep(20)
        }
    }

    /**
     * MainActivity, once the home page has stored the institution's features. Its callers sign in
     * with signedInWithSettings, since settings that arrive after the home page opens make
     * MainActivity restart itself.
     */
    fun home(): MainActivity {
        val main = launch<MainActivity>()
        // The features key stays blank until the home page stores them.
        until { !prefs.getString(key(R.string.institution_features), "").isNullOrBlank() }
        return main
    }

    /** A home tile's click, as HomeFragment broadcasts it. */
    fun featureClick(feature: String, label: String) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            Intent("feature-click").putExtra("feature", feature).putExtra("featureLabel", label))
        // Time for the receivers to act on the click.
        settle(200)
    }

    /** Types a PIN into the activity's PIN pad and presses Done. */
    fun enterPin(activity: FragmentActivity, containerId: Int, pin: String) {
        val pad = activity.supportFragmentManager.findFragmentById(containerId) as PinFragment
        val input = pad.requireView().findViewById<EditText>(R.id.hiddenInput)
        input.setText(pin)
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }
}
