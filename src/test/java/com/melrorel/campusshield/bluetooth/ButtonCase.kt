package com.melrorel.campusshield.bluetooth

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.Bluetooth
import com.melrorel.campusshield.services.BluetoothService
import com.squareup.picasso.PicassoProvider
import io.flic.flic2libandroid.Flic2Manager
import io.flic.poiclib.FlicManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.backend.StandInBackend
import stubs.backend.User
import java.time.Duration

/** The Bluetooth panic button's screens and service, on a phone with Bluetooth on. */
abstract class ButtonCase : AppCase() {
    companion object {
        const val FLIC2 = "80:E4:DA:70:00:01"
    }

    /**
     * Every service run through runService is kept here so that endWhatWasStarted can destroy it.
     */
    private val services = mutableListOf<ServiceController<out Service>>()
    /**
     * Every media player the app creates is recorded, so played() can look at all of them and not
     * only the last one.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun phone() {
        // What a phone has: Bluetooth on, and sounds that it knows how to play.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        // Each sound reports a length of 1000 ms and no preparation delay, so a player can start
        // as soon as the app asks.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    @After
    fun endWhatWasStarted() {
        // Services are destroyed first, and the looper is then idled so the work their shutdown
        // posts runs before both button libraries are reset.
        services.forEach { it.destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        FlicManager.reset()
        Flic2Manager.reset()
    }

    /**
     * A signed-in user. The button service's shared instance is built once per process, with the
     * client of the user signed in then; a new process would build it for this one.
     */
    fun user(): User = signedIn().also {
        // The private apiService field is swapped by reflection. Without it, the shared instance
        // would keep the client of whichever user was signed in when it was built.
        BluetoothService::class.java.getDeclaredField("apiService").apply { isAccessible = true }
            .set(BluetoothService.instance, MelroRelApiService.melroRelApi)
    }

    /** Opens an activity the app started (or the given intent), leaving the screen below it. */
    override fun <T : Activity> open(type: Class<T>, intent: Intent?): T {
        // With no intent given, this waits for the intent the app itself started.
        val start = intent ?: awaitStarted(type)
        // Only a resumed screen is paused and stopped. A screen that is already stopped is left
        // alone, so its lifecycle steps stay in a valid order.
        opened.lastOrNull()?.let { if ((it.get() as LifecycleOwner).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) it.pause().stop() }
        return super.open(type, start)
    }

    /** Waits for the app to start a service of this type, and returns its intent. */
    fun awaitService(type: Class<out Service>): Intent {
        var found: Intent? = null
        // This drains the queue of started services. Intents of other types are consumed on the
        // way, so a later await for them will not find them.
        until { found = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == type.name }; found != null }
        return found!!
    }

    /** Runs a service, as the system would for an intent the app started. */
    fun <T : Service> runService(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildService(type, intent).create().startCommand(0, 1).also { services += it }.get()

    /**
     * This drains the queue of stopped services in the same way, so stops of other types are
     * consumed.
     */
    fun awaitStopped(type: Class<out Service>) =
        until { generateSequence { shadowOf(app).nextStoppedService }.any { it.component?.className == type.name } }

    /** Whether the app has started an activity of this type since the last look. */
    fun started(type: Class<out Activity>) = generateSequence { nextStarted() }.any { it.component?.className == type.name }

    fun inForeground(foreground: Boolean) {
        // An empty process list stands for background. Foreground is a single process with this
        // package name at IMPORTANCE_FOREGROUND.
        val processes = if (!foreground) emptyList() else listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = app.packageName
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        })
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(processes)
    }

    /**
     * A sound counts only while its player is still STARTED. Since each sound lasts 1000 ms, check
     * before the clock moves past that.
     */
    fun played(sound: Int) = players.any { it.sourceResId == sound && it.state == ShadowMediaPlayer.State.STARTED }

    /**
     * This blocks on the IO dispatcher for a single row, and gives null when no button with that
     * address is stored.
     */
    fun stored(address: String): Bluetooth? = runBlocking(Dispatchers.IO) {
        AppRoomDatabase.getDatabase(app, GlobalScope).bluetoothDao().getBluetoothButton(address)
    }

    fun linked(user: User, address: String): Map<String, Any?>? =
        StandInBackend.inspect { user.buttons[address]?.toMap() }

    /**
     * This counts only this user's requests on this path that answered 200.
     */
    fun requests(user: User, path: String) =
        StandInBackend.inspect { s -> s.requestLog.count { it["userId"] == user.id && it["path"] == path && it["status"] == 200 } }

    /**
     * A Flic 2 button paired through the scanner and named on BpbName, as pairing leaves it: the
     * scanner's BluetoothService running, BpbName still on screen and BpbSuccessTest started.
     */
    fun pairedButton(user: User, nickname: String, address: String = FLIC2): BpbName {
        // Location is granted before the scanner opens, so the scan does not stop to ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        open(BpbScanner::class.java, Intent(app, BpbScanner::class.java))
        // The scanner's service intent is captured here. It is run only after the button is in
        // range and BpbName is open.
        val service = awaitService(BluetoothService::class.java)
        Flic2Manager.putInRange(address)
        val naming = open(BpbName::class.java)
        runService(BluetoothService::class.java, service)
        until { linked(user, address) != null }
        naming.findViewById<EditText>(R.id.buttonName).setText(nickname)
        naming.findViewById<Button>(R.id.doneButton).performClick()
        until { linked(user, address)?.get("nickname") == nickname }
        return naming
    }

    /** Swipes a row of a laid-out list to the left, as a finger would. */
    fun swipeLeft(list: RecyclerView, position: Int) {
        until { list.findViewHolderForAdapterPosition(position) != null }
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // The swipe starts at 95% of the row's width, on its vertical middle. For example, with a
        // 1000 px row it runs from x 950 to x 50.
        val y = row.top + row.height / 2f
        val x = row.width * 0.95f
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, dx: Float, dt: Long) =
            MotionEvent.obtain(t, t + dt, action, x - dx, y, 0).also { list.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, 0f, 0)
        // Ten moves follow, each 9% of the width further left and 20 ms later, ending 900 px left
        // at 200 ms on a 1000 px row.
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, row.width * 0.09f * i, 20L * i)
        touch(MotionEvent.ACTION_UP, row.width * 0.9f, 220)
        // Two seconds let the swipe's animation and its callbacks finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }
}
