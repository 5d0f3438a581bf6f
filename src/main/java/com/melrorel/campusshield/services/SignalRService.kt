/*
 * Wraps one SignalR hub connection to BASE_URL plus "/" and the route, built at construction.
 * openConnection starts it on an AsyncTask whose worker blocks until the start completes or fails,
 * so callers poll connectionState rather than waiting on the call; closeConnection stops it.
 */
package com.melrorel.campusshield.services

import android.os.AsyncTask

import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder

import timber.log.Timber

class SignalRService(route: String) {
    val hubConnection: HubConnection = HubConnectionBuilder.create(com.melrorel.campusshield.BASE_URL + "/" + route).build()
    var mobileAuthToken: String? = null

    init {
        Timber.tag("SignalRService")
        Timber.d("MelroRel API Initialized")
    }

    fun openConnection() {
        HubConnectionTask().execute(hubConnection)
    }

    fun send(message: String) {
        hubConnection.send("Test", message)
    }

    fun closeConnection(){
        hubConnection.stop()
    }

    class HubConnectionTask() : AsyncTask<HubConnection, Void, Void>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg hubConnections: HubConnection): Void? {
            val hubConnection = hubConnections[0]
            try {
                // A failure is only logged: the connection stays disconnected and no result
                // reaches the caller.
                hubConnection.start().blockingAwait()
            } catch (ex: Exception) {
                Timber.d("Could not connect to signalr.")
            }

            return null
        }
    }
}
