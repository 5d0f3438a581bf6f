/*
 * Turns incoming Firebase data messages into app actions and keeps the device token stored.
 * onMessageReceived parses the data map into a RemotePushNote, then acts on its type. Chat and
 * Bluetooth alerts post an OS notification through sendNotification. Tip solicitations and mass
 * notes go to MassNoteService as intent extras. A Bluetooth report checks in every known button,
 * and a health assessment posts its own notification that opens MainActivity. onNewToken saves a
 * refreshed token in shared preferences before calling checkIn.
 */
package com.melrorel.campusshield.firebase

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melrorel.campusshield.App
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.PRIMARY_NOTIFICATION_CHANNEL_ID
import com.melrorel.campusshield.R
import com.melrorel.campusshield.bluetooth.BpbMain
import com.melrorel.campusshield.features.ChatRoomActivity
import com.melrorel.campusshield.helpers.stripHrefTags
import com.melrorel.campusshield.models.RemotePushNote
import com.melrorel.campusshield.services.BluetoothService
import com.melrorel.campusshield.services.MassNoteService

import io.flic.flic2libandroid.Flic2Manager
import io.flic.poiclib.FlicManager

import timber.log.Timber

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Timber's tag applies only to the next log call, so TAG labels just the "From" line.
        Timber.tag(TAG)
        Timber.d("From: ${remoteMessage.from}")

        Timber.d("Message data payload: " + remoteMessage.data)
        // Keys missing from the data map fall back to the defaults below. For example, no "type"
        // gives "unknown", which matches no branch, so nothing is shown or started.
        val map = remoteMessage.data
        // A non-numeric id, notificationId or catId makes toInt throw NumberFormatException. The
        // catch logs it and every branch is skipped, but the notification-payload log below still
        // runs.
        try {
            val note = RemotePushNote(
                map["id"]?.toInt() ?: 0,
                map["notificationId"]?.toInt() ?: 0,
                map["title"] ?: "",
                map["message"] ?: "",
                map["type"] ?: "unknown",
                map["date"] ?: "default",
                map["sessionId"],
                map["polygons"],
                map["catId"]?.toInt(),
                map["overridePolygons"]?.toBoolean() ?: false,
                map["safetyPolling"]?.toBoolean() ?: false
            )
            // The checks are separate ifs, but each compares the one type value against different
            // strings, so at most one block runs per message.
            if (note.type == "chat") {
                val intent = Intent(this, ChatRoomActivity::class.java).apply {
                    putExtra("sessionId", note.sessionId)
                }
                // send OS notification
                sendNotification(note.message, "New Chat Message", "chat", note.id, intent)
                // After the OS notification, "new-chat" is broadcast in-process with no extras,
                // for any receiver registered for that action.
                val i = Intent("new-chat")
                LocalBroadcastManager.getInstance(this).sendBroadcast(i)
            }
            // Geofence checking is always off for tip solicitations, so no polygon string is sent.
            // categoryId is null when catId is missing.
            if (note.type == "tipSolicitation") {
                val intent = Intent(this, MassNoteService::class.java).apply {
                    putExtra("title", note.title)
                    putExtra("message", note.message)
                    putExtra("categoryId", note.categoryId)
                    putExtra("notificationId", note.id)
                    putExtra("type", note.type)
                    putExtra("checkGeofence", false)
                    putExtra("safetyPolling", note.safetyPolling)
                }
                startService(intent)
            }
            if (note.type == "massNote") {
                val intent = Intent(this, MassNoteService::class.java).apply {
                    putExtra("title", note.title)
                    putExtra("message", note.message)
                    putExtra("polygonString", note.polygons)
                    putExtra("notificationId", note.id)
                    putExtra("type", note.type)
                    putExtra("date", note.date)
                    // Inverts the override flag. An overridePolygons value of "true" (any case)
                    // sends checkGeofence false, and a missing or other value sends true together
                    // with polygonString.
                    putExtra("checkGeofence", !note.overridePolygons)
                    putExtra("safetyPolling", note.safetyPolling)
                }
                startService(intent)
            }
            // Each first-generation button is checked in with a null second argument and each Flic
            // 2 button with a null first. Every button known to either manager is reported once.
            if (note.type == "bluetoothReport") {
                val flicManager: FlicManager = FlicManager.getManager()
                for (button in flicManager.knownButtons) {
                    BluetoothService.getInstance().checkIn(button, null)
                }
                val flic2Manager: Flic2Manager = Flic2Manager.getInstance()
                for (button in flic2Manager.buttons) {
                    BluetoothService.getInstance().checkIn(null, button)
                }
            }
            // Both alert types share one title, open BpbMain, and pass their type on as
            // notificationType.
            if (note.type == "disconnected" || note.type == "lowbattery") {
                val intent = Intent(this, BpbMain::class.java)
                sendNotification(note.message, "Bluetooth Panic Button Notification", note.type, note.id, intent)
            }
            if (note.type == "healthAssessment") {
                val mainPage = Intent(this, MainActivity::class.java)
                mainPage.putExtra("openAssessment", true)
                mainPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                val pendingIntent = PendingIntent.getActivity(this, 0, mainPage, PendingIntent.FLAG_ONE_SHOT)
                val notificationSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(note.title)
                    .setContentText(stripHrefTags(note.message))
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setContentIntent(pendingIntent)
                val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // The id is fixed at 123, so a new assessment notification replaces one still
                // showing.
                val notificationId = 123
                notificationManager.notify(notificationId, notificationBuilder.build())
            }
        } catch (e: Exception) {
            Timber.d("Failed Firebase Message: ${e.message}")
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Timber.d("Message Notification Body: ${it.body}")
        }

    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so the
     * new token is already readable through them when checkIn runs.
     */
    override fun onNewToken(token: String) {
        Timber.tag(TAG)
        Timber.d("Refreshed token: $token")
        val sharedPref = getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        with (sharedPref.edit()) {
            putString(getString(R.string.firebase_token), token)
            apply()
        }
        App.applicationContext().checkIn()
    }

    /**
     * Used by the chat and Bluetooth-alert branches. notificationType is added to the caller's
     * intent, and CLEAR_TOP closes any activities above an existing instance of the target.
     */
    private fun sendNotification(messageBody: String, messageTitle: String?, notificationType: String, id: Int, intent: Intent) {
        intent.putExtra("notificationType", notificationType)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The id is the request code, so each notification keeps its own extras. FLAG_ONE_SHOT
        // lets each PendingIntent fire only once.
        val pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT)

        val channelId = PRIMARY_NOTIFICATION_CHANNEL_ID
        val notificationSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(messageTitle)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            .setAutoCancel(true)
            .setSound(notificationSound)
            .setContentIntent(pendingIntent)

        val notificationManager: NotificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The note id doubles as the notification id, so a message whose id matches a notification
        // still showing replaces it. Every message without an id falls back to 0 and shares that
        // slot.
        val notificationId = id
        notificationManager.notify(notificationId, notificationBuilder.build())

    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
