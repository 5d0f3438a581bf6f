package com.melrorel.campusshield.firebase

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.NotificationPublisher
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.Notification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import stubs.backend.User

/**
 * A signed-in user whose institution settings the app's start-up housekeeping has fetched and stored,
 * the institution logo among them. A phone starts Picasso's provider (declared by the library's own
 * manifest) with the app, so Picasso knows its context; Robolectric starts providers only on use.
 */
fun AppCase.signedInWithSettings(): User {
    Robolectric.buildContentProvider(PicassoProvider::class.java).create()
    val user = signedIn()
    // New settings end with a refresh-settings broadcast, which would restart a MainActivity already open.
    var refreshed = false
    val refresh = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshed = true
        }
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(refresh, IntentFilter("refresh-settings"))
    app.getInstitutionSettings()
    until { refreshed }
    LocalBroadcastManager.getInstance(app).unregisterReceiver(refresh)
    return user
}

/**
 * A new process starts with no local receivers. LocalBroadcastManager is a process singleton, so the
 * receivers of activities earlier tests left open would otherwise act on this test's broadcasts.
 */
fun forgetLocalReceivers() {
    LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
}

/** The rows of the app's notification table (Room refuses the main thread, which a test runs on). */
fun AppCase.storedNotes(): List<Notification> = runBlocking(Dispatchers.IO) {
    AppRoomDatabase.getDatabase(app, GlobalScope).notificationDao().getAllNotifications()
}

/** The alarms that will wake NotificationPublisher. */
fun AppCase.reminders(): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.filter {
        it.operation != null && shadowOf(it.operation).savedIntent.component?.className == NotificationPublisher::class.java.name
    }
