package com.melrorel.campusshield

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.squareup.picasso.PicassoProvider
import io.flic.flic2libandroid.Flic2Manager
import io.flic.poiclib.FlicManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.StandInBackend
import stubs.backend.User

/**
 * The app as Robolectric hosts it, pointed at the stand-in backend: each test gets a fresh App
 * (created from the manifest) and drives the app's own screens.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppCase {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // Runs once before any test of the class, so all its tests share one backend and its
            // state.
            StandInBackend.start()
        }
    }

    /**
     * Robolectric creates a new App for each test, so this is read every time rather than cached.
     */
    val app: App get() = RuntimeEnvironment.getApplication() as App

    val prefs: SharedPreferences
        get() = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

    fun key(id: Int): String = app.getString(id)

    @Before
    fun freshProcess() {
        // What a new process would not keep: the database singleton, the broadcast manager (which
        // would hand the receivers of earlier tests an earlier App), and the paired buttons.
        AppRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // Set through reflection because the field is private; the name must match the library's
        // field.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        FlicManager.reset()
        Flic2Manager.reset()
        // A device has a name, which the app sends when it verifies and checks in.
        Settings.Global.putString(app.contentResolver, Settings.Global.DEVICE_NAME, "Test phone")
        // The manifest's PicassoProvider, which a phone starts with the app and Robolectric leaves
        // out: Picasso.get() takes its context from it.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.melrorel.campusshield.com.squareup.picasso")
    }

    /** Lets the main looper run until the condition holds; the backend answers in between. */
    fun until(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The condition is checked before the deadline, so one that holds at the deadline still
        // passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs the tasks posted so far; the sleep lets backend and network threads post more.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for a while, for things that should not happen. */
    fun settle(ms: Long = 500) {
        // Never returns early: it always runs for the full time.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** What the app throws where nothing catches it (as in its coroutines) while the block runs. */
    fun crashesDuring(block: () -> Unit): List<Throwable> {
        val crashes = mutableListOf<Throwable>()
        // Restored in finally, so later tests never keep the collecting handler.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Synchronized because crashes may arrive from any thread.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        try {
            block()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Crashes thrown after the block returns are not collected.
        return crashes
    }

    /** The screens a test opened: closed after it, so that none keeps polling or listening into the next test. */
    protected val opened = mutableListOf<ActivityController<out Activity>>()

    /** Opens an activity for an intent, by default for the one the app last started of its type. */
    open fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: awaitStarted(type)).also { opened += it }.setup().get()

    /**
     * Reified so that T::class.java is available for the default intent.
     */
    inline fun <reified T : Activity> launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)): T =
        open(T::class.java, intent)

    @After
    fun closeOpened() {
        // Closed newest first. Each step runs only if the activity reached that state, so
        // half-built activities are still destroyed.
        opened.reversed().forEach { c ->
            val state = (c.get() as LifecycleOwner).lifecycle.currentState
            if (state.isAtLeast(Lifecycle.State.RESUMED)) c.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) c.stop()
            if (state.isAtLeast(Lifecycle.State.CREATED)) c.destroy()
        }
        opened.clear()
        // Lets callbacks posted during destroy run before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The next activity the app started, if any. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Waits for the app to start the given activity, and returns its intent. */
    fun awaitStarted(type: Class<out Activity>, timeoutMs: Long = 10_000): Intent {
        var found: Intent? = null
        until(timeoutMs) {
            // Drains the queue up to the first match. Intents for other types before it are
            // consumed and lost, and later ones stay queued.
            var next = nextStarted()
            while (next != null && found == null) {
                if (next.component?.className == type.name) found = next
                next = nextStarted()
            }
            found != null
        }
        // until returns only once found is set, so found is never null here.
        return found!!
    }

    /** Every text shown under a view, as the user would read it. */
    fun texts(view: View): List<String> = when {
        // A hidden view hides all its children, so none of their text is counted.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenText(activity: Activity): String = texts(activity.window.decorView).joinToString("\n")

    /** Clicks the row at a position of a laid-out list. */
    fun clickRow(list: RecyclerView, position: Int) {
        // A row's holder exists only after layout, so the click waits for it.
        until { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * A user who registered and chose institution 157, as InstitutionActivity leaves them: the
     * stand-in knows them by their token, and the app holds what it stored.
     */
    fun signedIn(pin: String? = "1234"): User {
        // nextId is called for the id, e-mail and phone, so each signed-in user gets values no
        // earlier user has.
        val user = StandInBackend.inspect { s ->
            User(s.nextId(), "Casey", "Jones", "casey${s.nextId()}@example.edu", "+1555555${s.nextId()}", 157).also {
                it.token = "token-${it.id}"
                it.securePin = pin
                s.users.add(it)
            }
        }
        // commit, not apply, so the values are on disk before the app reads them.
        prefs.edit()
            .putString(key(R.string.mobile_auth_token), user.token)
            .putBoolean(key(R.string.is_logged_in), true)
            .putInt(key(R.string.user_id), user.id)
            .putInt(key(R.string.institution_id), 157)
            .putString(key(R.string.phone), user.phone)
            .putString(key(R.string.full_name), user.fullName())
            .putString(key(R.string.email), user.email)
            .putString(key(R.string.secure_pin), pin)
            .commit()
        // As InstitutionActivity does, so the API client sends this user's token right away.
        MelroRelApiService.configureMobileAuthToken(user.token!!)
        return user
    }

    /**
     * A signed-in user whose institution settings the app's start has fetched and stored (settings
     * that arrive after MainActivity opens make it restart itself).
     */
    fun signedInWithSettings(pin: String? = "1234"): User = signedIn(pin).also {
        app.getInstitutionSettings()
        // The fetch is asynchronous, so this waits until something non-empty is stored.
        until { !prefs.getString(key(R.string.institution_settings), null).isNullOrEmpty() }
    }
}
