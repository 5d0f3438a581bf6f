/*
 * A started and bound service that relays chat messages for one session over a SignalR hub on the
 * "mass" route. On start it takes the session id from the intent, starts the connection in the
 * background, registers a "mobileChat" handler, and polls until it is connected so it can
 * subscribe. Incoming chats for the session are rebroadcast locally as "incoming-chat" intents; a
 * timeout broadcasts "failed-connection". Bound clients call sendChat, which reads the subscribing
 * flags that the polling coroutine writes.
 */
package com.melrorel.campusshield.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.microsoft.signalr.HubConnectionState
import com.melrorel.campusshield.models.Chat
import com.squareup.moshi.Moshi

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

import timber.log.Timber

class ChatService : Service() {
    /**
     * The hub connection is built here but is not started until onStartCommand calls
     * openConnection.
     */
    private val signalRService = SignalRService("mass")
    private val binder = LocalBinder()

    /**
     * Set from the starting intent's "sessionId" extra; incoming chats are kept only when their
     * session equals this value.
     */
    private var sessionId: String? = null
    /**
     * True while the polling loop is still waiting for the connection; while this is true and no
     * subscription has succeeded, sendChat refuses to send.
     */
    var subscribing: Boolean = false
    var hasSubscribedToGroup: Boolean = false
    /**
     * Rewritten from the live connection state on each sendChat call.
     */
    var hasConnected = false

    inner class LocalBinder : Binder() {
        /**
         * Bound clients use this to reach the running service and call sendChat on it directly.
         */
        fun getServerInstance(): ChatService = this@ChatService

    }

    override fun onBind(intent: Intent): IBinder? {
        Timber.tag("ChatService")
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.d("Started Chat Service")

        sessionId = intent?.extras?.getString("sessionId")
        // openConnection returns at once and the start runs on a background task, so the
        // connection is usually not yet connected when the subscription step runs; that is why it
        // polls.
        signalRService.openConnection() //open mobile chat connection
        setListenersForHub()
        subscribeToChatGroup()

        // After the process is killed the system starts the service again with this same intent,
        // so the session id is kept.
        return Service.START_REDELIVER_INTENT
    }

    private fun setListenersForHub() {
        //send incoming chats (only session relevant ones) back as local broadcasts
        signalRService.hubConnection.on("mobileChat", { sender, message, userType, session ->
            Timber.d("Recieved a chat: $sender - $message, UserType: $userType, Session: $session")
            // Chats for other sessions are dropped; the hub message carries no timestamp, so the
            // receive time is used.
            if (session == sessionId) {
                // DateTime.toString gives ISO 8601 text with a UTC offset.
                val created = DateTime.now(DateTimeZone.UTC).toString() //use the current time as the created time
                broadcastIncomingChat(message, userType, created)
            }
        }, String::class.java, String::class.java, String::class.java, String::class.java)
    }

    private fun subscribeToChatGroup() {
        GlobalScope.launch {
            // The loop waits 100 ms per try and runs while the waited time is at most 10000 ms, so
            // about 101 waits (about 10.1 s) pass before it gives up.
            val connectionTimeout = 10000
            val sleepInterval = 100
            var connectionTimer = 0
            do {
                //wait until the connection is established before subscribing to the group
                if (signalRService.hubConnection.connectionState == HubConnectionState.CONNECTED) {
                    subscribing = false

                    try {
                        // send does not wait for a server result, so hasSubscribedToGroup only
                        // means no exception was thrown.
                        signalRService.hubConnection.send("SubscribeToMobileChat", sessionId)
                        hasSubscribedToGroup = true
                    } catch (ex: Exception) {
                        Timber.e("Exception to chat attempt ${ex.message}")
                    }

                    // Leaving the coroutine here means the failure broadcast below runs only after
                    // a timeout.
                    return@launch
                } else {
                    //wait then try again
                    delay(sleepInterval.toLong())
                    subscribing = true
                    connectionTimer += sleepInterval
                }
            } while (connectionTimer <= connectionTimeout)

            //broadcast failed connection to the requesting activity
            broadcastFailedConnection()
            subscribing = false; //not subscribing anymore
        }
    }

    //returns true if successfully connected
    fun sendChat(chat: Chat): Boolean {
        // For example, if the hub is connected but the polling loop has not yet subscribed, the
        // next check returns false.
        hasConnected = signalRService.hubConnection.connectionState == HubConnectionState.CONNECTED
        Timber.d("has connected ? $hasConnected")
        if (!hasConnected) {
            return false
        } else if (subscribing && !hasSubscribedToGroup) {
            return false;
        }

        //serialize the chat with Moshi
        val chatJson: String = Moshi.Builder().build().adapter<Chat>(Chat::class.java).toJson(chat)
        try {
            signalRService.hubConnection.send("MobileChat", chatJson)
        } catch (ex: java.lang.Exception) {
            Timber.e("Exception to chat attempt ${ex.message}")
        }

        // Returns true even when send threw, because the exception is caught and only logged.
        return true
    }

    private fun broadcastIncomingChat(message: String, userType: String, created: String) {
        val broadcastIntent = Intent("incoming-chat")
        broadcastIntent.putExtra("message", message)
        broadcastIntent.putExtra("userType", userType)
        broadcastIntent.putExtra("created", created)
        // Only receivers registered with LocalBroadcastManager in this process get the intent;
        // their action strings must match "incoming-chat" and "failed-connection".
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    private fun broadcastFailedConnection() {
        val broadcastIntent = Intent("failed-connection")
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }


    override fun onDestroy() {
        super.onDestroy()
        Timber.d("destroy service")
        // Stops the hub that onStartCommand opened.
        signalRService.closeConnection()
    }
}
