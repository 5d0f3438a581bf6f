/*
 * Posts a Notification carried in an intent's extras. The sender puts it under NOTIFICATION and
 * its id under NOTIFICATION_ID; NOTIFICATION_TYPE is only logged.
 */
package com.melrorel.campusshield.helpers

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import timber.log.Timber

/**
 * Receives the alarm that App.scheduleNotification sets and posts the notification it carries
 * (the badge and lock-out expiry reminders).
 */
class NotificationPublisher : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without this extra, nothing is posted.
        val notification = intent.getParcelableExtra<Notification>(NOTIFICATION) ?: return
        // Defaults to 0; posting with an id that is already shown replaces that notification.
        val id = intent.getIntExtra(NOTIFICATION_ID, 0)
        Timber.d("Posting scheduled ${intent.getStringExtra(NOTIFICATION_TYPE)} notification $id")

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id, notification)
    }

    companion object {
        const val NOTIFICATION_TYPE = "notification-type"
        const val NOTIFICATION_ID = "notification-id"
        const val NOTIFICATION = "notification"
    }
}
