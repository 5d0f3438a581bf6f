package com.melrorel.campusshield.firebase

import android.app.AlarmManager
import android.content.Context
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.helpers.NotificationPublisher
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.Notification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The rows of the app's notification table (Room refuses the main thread, which a test runs on). */
fun AppCase.storedNotes(): List<Notification> = runBlocking(Dispatchers.IO) {
    // getAllNotifications blocks, so it runs on the IO dispatcher while the test waits.
    AppRoomDatabase.getDatabase(app, GlobalScope).notificationDao().getAllNotifications()
}

/** The alarms that will wake NotificationPublisher. */
fun AppCase.reminders(): List<ShadowAlarmManager.ScheduledAlarm> =
    shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.filter {
        // Alarms with no PendingIntent carry no intent and are skipped; only those starting
        // NotificationPublisher count.
        it.operation != null && shadowOf(it.operation).savedIntent.component?.className == NotificationPublisher::class.java.name
    }
