package com.melrorel.campusshield.firebase

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.helpers.NotificationPublisher
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.Notification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import stubs.backend.User

/**
 * A signed-in user whose institution settings the app's start-up housekeeping has fetched and stored.
 * It waits for the refresh-settings broadcast that ends the fetch, which would restart a MainActivity opened before it.
 */
fun AppCase.signedInWithSettings(): User {
    val user = signedIn()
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

/** The rows of the app's notification table (Room refuses the main thread, which a test runs on). */
fun AppCase.storedNotes(): List<Notification> = runBlocking(Dispatchers.IO) {
    AppRoomDatabase.getDatabase(app, GlobalScope).notificationDao().getAllNotifications()
}

/** The alarms that will wake NotificationPublisher. */
fun AppCase.reminders(): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.filter {
        it.operation != null && shadowOf(it.operation).savedIntent.component?.className == NotificationPublisher::class.java.name
    }
