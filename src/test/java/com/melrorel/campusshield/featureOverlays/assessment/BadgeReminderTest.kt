/*
 * Checks that a BOOT_COMPLETED broadcast rebuilds the assessment reminders from prefs. A stored
 * badge with an expiry gets the badge reminder, and a lockout with an expiry gets the lockout
 * reminder. A lockout with no expiry gets nothing. Alarms are read through reminders() and fired
 * through the shadow AlarmManager.
 */
package com.melrorel.campusshield.featureOverlays.assessment

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.R
import com.melrorel.campusshield.firebase.reminders
import com.melrorel.campusshield.helpers.NotificationPublisher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

class BadgeReminderTest : AppCase() {

    private val alarmManager get() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The system's BOOT_COMPLETED, which reaches the manifest's BootReceiver. */
    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        settle(200)
    }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun bootSchedulesTheBadgeReminderAgain() {
        // The expiry is stored as wall-clock millis, but the alarm uses elapsed realtime. With 2 *
        // 3_600_000 = 7_200_000 ms ahead, triggerAtTime minus elapsedRealtime must land within a
        // minute of 7_200_000.
        val expires = System.currentTimeMillis() + 2 * 3_600_000L
        prefs.edit().putBoolean(key(R.string.assessment_has_badge), true)
            .putLong(key(R.string.assessment_expire_date), expires)
            .putString(key(R.string.assessment_feature_name), "Health Check").commit()
        boot()

        val alarm = reminders().single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertTrue(abs(alarm.triggerAtTime - SystemClock.elapsedRealtime() - 2 * 3_600_000L) < 60_000)
        // Firing the alarm posts the badge notification, whose big text names the stored feature.
        shadowOf(alarmManager).fireAlarm(alarm)
        settle(200)
        val posted = shadowOf(notificationManager).allNotifications.single()
        assertEquals(key(R.string.assessment_pushnote_badge_title), posted.title())
        assertEquals(app.getString(R.string.assessment_pushnote_badge_content, "Health Check"),
            posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }

    @Test
    fun bootSchedulesTheLockoutReminderAndNothingWithoutAnExpiry() {
        prefs.edit().putBoolean(key(R.string.assessment_locked_out), true).commit()
        boot()
        // A lockout with no stored expiry schedules nothing. The next boot, with an expiry a day
        // ahead, schedules exactly one reminder.
        assertEquals(0, reminders().size)

        prefs.edit().putLong(key(R.string.assessment_expire_date), System.currentTimeMillis() + 24 * 3_600_000L).commit()
        boot()
        // The alarm's PendingIntent carries the Notification to post under
        // NotificationPublisher.NOTIFICATION, so its title is read without firing the alarm.
        val reminder = shadowOf(reminders().single().operation).savedIntent
        val note = reminder.getParcelableExtra<Notification>(NotificationPublisher.NOTIFICATION)!!
        assertEquals(key(R.string.assessment_pushnote_lockout_title), note.title())
    }
}
