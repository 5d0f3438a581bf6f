/*
 * Runs a panic session as a started service. On start it opens the shared hub connection, loads
 * institution settings and looks up the device's last location, which it checks against the
 * institution's geofence through the API. It sends one serialized panic to the hub once a
 * connection and a location (or a timeout) are both in place. The hub's PanicResult message either
 * confirms the panic, which lets the location callback post tracker updates, or fails it.
 * ArchivePanic with a matching session stops the service. Two countdown timers bound the wait.
 * Session id, active flag, image bytes and the hub connection are read through the companion's
 * shared instance; the remaining flags and coordinates live on the running service object.
 */
package com.melrorel.campusshield.services

import android.annotation.TargetApi
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.media.RingtoneManager
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.microsoft.signalr.HubConnectionState
import com.melrorel.campusshield.App
import com.melrorel.campusshield.PanicWidget
import com.melrorel.campusshield.PRIMARY_NOTIFICATION_CHANNEL_ID
import com.melrorel.campusshield.R
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.helpers.Wifi
import com.melrorel.campusshield.models.GeofenceChecker
import com.melrorel.campusshield.models.GeofenceResponse
import com.melrorel.campusshield.models.InstitutionSettings
import com.melrorel.campusshield.models.Panic
import com.melrorel.campusshield.models.Tracker
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * onBind returns null, so the service is used only through start commands and the shared instance,
 * never by binding.
 */
class PanicService : Service() {

    /**
     * Read and written through getInstance(). It becomes true only when PanicResult confirms, and
     * false on archive or destroy; both max timers skip their work while it is true.
     */
    var isPanicActive = false
    /**
     * Holds the session from PanicResult. It is matched against ArchivePanic ids and sent with
     * tracker updates and stream messages, where "Undetermined" replaces null.
     */
    var sessionId : String? = null

    /**
     * Counts failed geofence checks. Once it reaches 1, the next check proceeds whatever its
     * result, so at most two lookups happen before the panic is attempted.
     */
    private var locationAttempts = 0

    /**
     * 0.0 doubles as "no fix": checkLocation skips geocoding when either coordinate is zero, but
     * the geofence check and the panic still use it.
     */
    private var lastKnownLat = 0.0
    private var lastKnownLng = 0.0

    /**
     * Latest image payload for the video stream, read from the shared instance on each streaming
     * tick.
     */
    var bytes : String? = null
    /**
     * Last payload actually sent; comparing it with bytes stops the 100 ms ticks from resending
     * the same frame.
     */
    var bytesSent : String? = null

    private var institutionId : Int? = null
    private var address : String? = null

    /**
     * hasConnected and hasAttemptedPanic gate attemptPanicToHub together with hasReceivedLocation;
     * hasAttemptedPanic is never reset, so each service object sends at most one panic.
     */
    private var hasConnected = false
    private var hasAttemptedPanic = false
    /**
     * The location callback drops every update until PanicResult sets this, so tracking starts
     * only after the server confirms.
     */
    var hasConfirmedGeofence = false

    private var panicTimer : CountDownTimer? = null
    private var fallbackTimer : CountDownTimer? = null
    private var streamingTimer : CountDownTimer? = null


    val ONGOING_NOTIFICATION_ID = 1000
    val TRACKER_DESIRED_INTERVAL = 5000L
    val TRACKER_FASTEST_INTERVAL = 3000L

    val TAG = "Tracker"

    /**
     * With 4000 the connection loop's limit is 4000 / 1000 * 2 = 8; see checkConnectionStatus for
     * the resulting timing.
     */
    val SIGNAL_R_CONNECT_TIMEOUT = 4000 // SignalR connection attempt of 4 seconds
    val LOCATION_ATTEMPT_TIMEOUT = (3 * 1000).toLong() // 3 seconds between location attempts
    val PANIC_TIMER_TIMEOUT = (5 * 1000).toLong() // dispatch panic at 5 seconds
    val FALLBACK_TIMER_TIMEOUT = (6 * 1000).toLong() // dial out at 6 seconds

    private val apiService = MelroRelApiService.getMelroRelApi()
    /**
     * Replaced with a fresh instance in onDestroy, so a later start opens a new connection rather
     * than reusing a closed one.
     */
    private var signalRService = SignalRService("mass")

    /**
     * Must exist before createLocationRequest's success listener runs, which is why onStartCommand
     * calls createLocationCallBack first.
     */
    lateinit var locationCallback: LocationCallback
    lateinit var locationRequest: LocationRequest
    lateinit var settingsClient: SettingsClient

    /**
     * Set in onStartCommand and used again in onDestroy to remove updates.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private var hasReceivedLocation = false

    /**
     * Overwritten from institution settings on start; wherever it is null, each use falls back to
     * a literal default.
     */
    private var localEmergencyNumber : String? = "911"

    /**
     * Stays 3 when the intent or its extras are null, as on a sticky restart. Bundle.getInt
     * returns 0 if extras exist but the key is absent. Value 1 turns on the panic sound handling.
     */
    private var panicType = 3
    private var bssid = ""
    private var email = ""

    /**
     * Timber.tag only sets the tag for the next log call; nothing is logged here.
     */
    override fun onBind(intent: Intent): IBinder? {
        Timber.tag("PanicService")
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The hub listeners and the connection loop below both use this shared connection, so it
        // is opened before either.
        getInstance().signalRService.openConnection()

        setListenersForHub()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        val sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        val institutionSettingsJson = sharedPreferences?.getString(getString(R.string.institution_settings), "")
        // The settings are deserialized from preferences; only the emergency number is used from
        // them.
        val institutionSettings : InstitutionSettings = Store().deserializeInstitutionSettings(institutionSettingsJson)

        // A missing id reads as 0, and 0 is what gets sent with the geofence check and the panic.
        institutionId = sharedPreferences.getInt(getString(R.string.institution_id), 0)

        localEmergencyNumber = institutionSettings.localEmergencyNumber

        panicType = intent?.extras?.getInt("panicType") ?: panicType

    /*
    *** location checking ***
     */

        createLocationCallBack()
        // Registers for continuous updates, but the callback ignores them until the geofence is
        // confirmed.
        createLocationRequest()

        // Starts the one-shot location and geofence path that sets hasReceivedLocation.
        checkLocation()

    /*
    *** connection checking ***
     */

        GlobalScope.launch {
            // Polls off the main thread so the 500 ms delays do not block onStartCommand.
            checkConnectionStatus()
        }

        // Timers start here regardless of progress, so a hung connection or location lookup still
        // ends by six seconds.
        setMaxTimers()

        // startForeground is called only on API 26 and above; older devices keep this as a plain
        // started service.
        if (Build.VERSION.SDK_INT >= 26) {
            setForegroundNotification()
        }

        App.applicationContext().activePanic = true

        updatePanicWidget()

        // START_STICKY lets the system recreate the service after killing it, passing a null
        // intent, which the panicType line above tolerates.
        return START_STICKY
    }

    private fun setListenersForHub() {

        // All three arguments arrive as strings, so the tracker flag is compared with the text
        // "true" rather than parsed.
        getInstance().signalRService.hubConnection.on("PanicResult", { shouldStartTracker: String, dispatchNumber : String?, session : String? ->

            Timber.d("Should start tracker: $shouldStartTracker, Dispatch Number: ${dispatchNumber ?: localEmergencyNumber ?: "911"}, Session: $session")

            // Dispatch number precedence: the server's number, then the institution's, then the
            // literal default.
            broadcastPanicResponse("${dispatchNumber ?: localEmergencyNumber ?: "911"}", shouldStartTracker == "true")

            // Stored before branching, so even a rejected panic leaves the session id set until
            // onDestroy clears it.
            getInstance().sessionId = session

            if (shouldStartTracker == "true") {
                // Set on the service that registered the listener, which unlocks its location
                // callback.
                hasConfirmedGeofence = true

                /*
                this service will only terminate if the device
                kills the service or the panic is archived
                */
                getInstance().isPanicActive = true

                // only play here if its a key press
                if (panicType == 1) {
                    App.applicationContext().soundPanic(true, isTesting = false)
                }

            } else {
                /*
                panic was not confirmed
                 */
                failedPanic()
            }
        }, String::class.java, String::class.java, String::class.java)

        // Only an id equal to the shared session stops the service; a null id also matches while
        // no session is stored.
        getInstance().signalRService.hubConnection.on("ArchivePanic", { panicId : String? ->

            if (getInstance().sessionId == panicId) {

                App.applicationContext().activePanic = false

                getInstance().isPanicActive = false

                broadcastArchiveEvent()
                updatePanicWidget()

                // stopSelf leads to onDestroy, which cancels timers, removes location updates and
                // resets the hub connection.
                stopSelf()
            }

        }, String::class.java)
    }

    /**
     * Polls the hub every 500 ms. Trace: checks run with attempts 0 through 9, and the tenth check
     * (9 > 8) fails after about 4.5 seconds of delays, before the six-second fallback timer.
     */
    private suspend fun checkConnectionStatus() {

        var attempts = 0

        loop@
        while (true) {

            /*
            check if it is connected
             */
            if (getInstance().signalRService.hubConnection.connectionState == HubConnectionState.CONNECTED) {

                // Set before the attempt because attemptPanicToHub refuses to send until this is
                // true.
                hasConnected = true

                // If location has not arrived yet, this call returns at the gate and the later
                // location or timer path sends instead.
                attemptPanicToHub()

                break@loop
            } else {

                if (attempts > SIGNAL_R_CONNECT_TIMEOUT / 1000 * 2) {

                    broadcastPanicResponse("${localEmergencyNumber ?: "911"}", false)

                    failedPanic()

                    break@loop
                }
            }

            attempts++

            kotlinx.coroutines.delay(500)
        }
    }

    /**
     * Each timer's tick interval equals its duration, so only onFinish does work.
     */
    private fun setMaxTimers() {

    /*
    primary max location update timer
     */
        panicTimer = object : CountDownTimer(PANIC_TIMER_TIMEOUT, PANIC_TIMER_TIMEOUT) {

            override fun onTick(millisUntilFinished: Long) {}


            override fun onFinish() {

                // send this in anyways

                if (!getInstance().isPanicActive) {
                    // Pretends a location arrived so the panic goes out with whatever coordinates
                    // are stored, possibly 0.0. The send still needs hasConnected.
                    hasReceivedLocation = true
                    attemptPanicToHub()
                }
            }
        }.start()


    /*
    fallback max location update timer
     */

        fallbackTimer = object : CountDownTimer(FALLBACK_TIMER_TIMEOUT, FALLBACK_TIMER_TIMEOUT) {

            override fun onTick(millisUntilFinished: Long) {}


            // At six seconds any panic not yet confirmed active is reported as failed with the
            // institution's number, and the service stops.
            override fun onFinish() {

                if (!getInstance().isPanicActive) {

                    broadcastPanicResponse("${localEmergencyNumber ?: "911"}", false)

                    failedPanic()
                }
            }

        }.start()

    }

    private fun setStreamingTimer() {

        // Runs for one hour (3,600,000 ms), ticking every 100 ms; reaching the end broadcasts
        // end-stream.
        streamingTimer = object : CountDownTimer(3600000, 100) {

            override fun onFinish() {
                broadcastEndStream()
            }

            override fun onTick(millisUntilFinished: Long) {

                // No payload yet means nothing to send on this tick.
                if (getInstance().bytes != null) {

                    if (bytesSent == getInstance().bytes) {
                        return
                    }

                    try {

                        if (getInstance().signalRService.hubConnection.connectionState != HubConnectionState.CONNECTED) {
                            // bytesSent is left unchanged here, so the next tick retries the same
                            // payload once connected.
                            getInstance().signalRService.openConnection()
                        } else {

                            getInstance().signalRService.hubConnection.send("MobileImage", getInstance().sessionId, getInstance().bytes, 0)

                            bytesSent = getInstance().bytes
                        }

                    } catch (e: Exception) { }

                }

            }

        }.start()
    }

    /*
    check the current location to test for the geofence near the institution
     */
    private fun checkLocation() {

        // Uses the cached last location, which can be null; null coordinates become 0.0.
        Timber.d("attempting to get location")

        fusedLocationClient
        .lastLocation
        .addOnSuccessListener { location : Location? ->

            lastKnownLat = location?.latitude ?: 0.0
            lastKnownLng = location?.longitude ?: 0.0

            Log.d(TAG, "Check Location: ${location?.latitude} ${location?.longitude} ${location?.accuracy}")

            // Geocoding runs only for a real fix and does not block the geofence check.
            if (lastKnownLat != 0.0 && lastKnownLng != 0.0) {

                GlobalScope.launch {
                    getAddressFromGeocoder(lastKnownLat, lastKnownLng)
                }
            }

            GlobalScope.launch {
                // Coordinates are narrowed to Float for the geofence request; a null institution
                // id is sent as 0.
                val geoFenceResult = checkGeoFence(lastKnownLat.toFloat(), lastKnownLng.toFloat(), institutionId ?: 0)

                // allows a true update to know that location has updated
                if (geoFenceResult.success || locationAttempts >= 1) {

                    hasReceivedLocation = true

                    attemptPanicToHub()
                } else {

                    locationAttempts += 1

                    kotlinx.coroutines.delay(LOCATION_ATTEMPT_TIMEOUT)

                    checkLocation()
                }
            }

        }
    }

    /**
     * A null result from the API call is treated as a geofence miss through
     * GeofenceResponse(false).
     */
    private suspend fun checkGeoFence(latitude: Float, longitude: Float, institutionId: Int) : GeofenceResponse {

        val geofenceChecker = GeofenceChecker(institutionId, latitude, longitude)
        var result : GeofenceResponse? = null

        result = ApiResultHandler().safeApiCall({ apiService.checkForGeofenceAsync(geofenceChecker).await() }, "Error Checking Geofences")

        Timber.d("Did hit geofence: ${result?.success ?: false }")

        return result ?: GeofenceResponse(false)
    }

    /**
     * Callers include the connection coroutine, the location coroutine and the panic timer on
     * other threads. The lock lets exactly one of them pass the gate and flip hasAttemptedPanic.
     */
    @Synchronized
    private fun attemptPanicToHub() {

        if (hasConnected && hasReceivedLocation && !hasAttemptedPanic) {
            hasAttemptedPanic = true
        } else {
            return
        }

        // Profile values are read at send time; missing keys read as empty strings.
        val sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // Kept in a field because the tracker updates reuse it after the panic is sent.
        email = sharedPreferences.getString(getString(R.string.email), "") ?: ""
        val phone = sharedPreferences.getString(getString(R.string.phone), "")
        val fullname = sharedPreferences.getString(getString(R.string.full_name), "")
        val securePin = sharedPreferences.getString(getString(R.string.secure_pin), "")
        val authToken = sharedPreferences.getString(getString(R.string.mobile_auth_token), "")
        val uuid = sharedPreferences.getString(getString(R.string.uuid), "")

        val wifi = Wifi(this)
        bssid = wifi.getBssid() ?: ""

        // Longitude goes before latitude here, as it does in Tracker below.
        val panic = Panic(institutionId ?: 0,
            lastKnownLng,
            lastKnownLat,
            bssid,
            fullname,
            email,
            phone,
            uuid,
            securePin,
            authToken,
            panicType)

        // Serializes the Panic to a JSON string sent as the single hub argument.
        val moshi : Moshi = Moshi.Builder().build()
        val jsonAdapter : JsonAdapter<Panic> = moshi.adapter(Panic::class.java)

        val serializedPanic = jsonAdapter.toJson(panic)

        try {
            // A failed send is only logged; hasAttemptedPanic is already true, so the fallback
            // timer ends the session.
            getInstance().signalRService.hubConnection.send("MobilePanic", serializedPanic)
        } catch (e: Exception) {
            Timber.e("Exception to panic attempt ${e.message}")
        }
    }

    /**
     * Asks for updates every 5 s (no faster than 3 s) at high accuracy. Updates start only if the
     * settings check succeeds; a failure is logged, and the panic still proceeds from the last
     * known location.
     */
    fun createLocationRequest() {

        val locationRequest = LocationRequest()

        locationRequest.apply {
            interval = TRACKER_DESIRED_INTERVAL
            fastestInterval = TRACKER_FASTEST_INTERVAL
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        this.locationRequest = locationRequest

        val locationSettingsRequestBuilder = LocationSettingsRequest.Builder()
        locationSettingsRequestBuilder.addLocationRequest(locationRequest)

        settingsClient = LocationServices.getSettingsClient(this)

        settingsClient
            .checkLocationSettings(locationSettingsRequestBuilder.build())
            .addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
                override fun onSuccess(response: LocationSettingsResponse?) {
                    /*
                    start receiving location updates
                     */

                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {

                    Log.e("PanicService", exception.message)
                }
            })
    }

    /**
     * Sends the toggle to the hub and then starts or cancels this object's streaming timer; a
     * failed send is logged and the timer change still happens.
     */
    fun togglePanicStream(streaming: Boolean) {

        try {

            getInstance().signalRService.hubConnection.send("ToggleMobileStreaming", getInstance().sessionId ,streaming)

        } catch (e: Exception) {
            Timber.e("Exception sending toggling stream ${e.message}")
        }

        if (!streaming) {
            streamingTimer?.cancel()
        } else {
            setStreamingTimer()
        }
    }

    // creates a callback for receiving location events.
    private fun createLocationCallBack() {

        // Posts a tracker update for each fix once the geofence is confirmed.
        locationCallback = object : LocationCallback() {

            override fun onLocationResult(locationResult: LocationResult?) {

                if (!hasConfirmedGeofence) {
                    return
                }

                if (locationResult == null) {
                    return
                }

                // A batch can hold several fixes; each one is posted separately in order.
                for (location in locationResult.locations) {

                    Log.d(TAG, "Panic Location Callback: ${location.latitude} ${location.longitude} ${location.accuracy}")

                    lastKnownLat = location.latitude
                    lastKnownLng = location.longitude
                    val wifi = Wifi(this@PanicService)

                    bssid = wifi.getBssid() ?: ""

                    // Geocoding runs in the background, so the tracker built just below may still
                    // carry the previous fix's address.
                    GlobalScope.launch {
                        getAddressFromGeocoder(lastKnownLat, lastKnownLng)
                    }

                    val currentLat = lastKnownLat
                    val currentLng = lastKnownLng

                    val tracker = Tracker(
                        getInstance().sessionId ?: "Undetermined",
                        currentLng,
                        currentLat,
                        bssid,
                        "MobilePanic",
                        email,
                        address
                    )

                    // The returned value is not used here.
                    apiService.updateTrackerAsync(tracker)
                }
            }
        }
    }

    /**
     * Asks for a single result and formats it as number, street, city, region and postal code,
     * with missing parts as empty strings. For example, 12, Oak St, Riverton, ON and K1A give "12
     * Oak St, Riverton, ON K1A". An IOException leaves address unchanged.
     */
    private fun getAddressFromGeocoder(lat: Double, lon: Double) {

        try {
            Timber.d("Latitude: $lat, Longitude: $lon")

            val geocoder = Geocoder(this, Locale.getDefault())
            val addresses = geocoder.getFromLocation(lat, lon, 1)

            if (addresses.size == 1) {
                address = addresses[0]?.run {
                    "${subThoroughfare ?: ""} ${thoroughfare ?: ""}, ${locality ?: ""}, ${adminArea ?: ""} ${postalCode ?: ""}"
                }
            }
        } catch (ex : IOException) {
            ex.printStackTrace()
        }
    }

    /**
     * Tapping the notification opens EmergencyActivity; this is the notification used to keep the
     * service in the foreground.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun setForegroundNotification() {

        /*
        intent for clicking the notification, which brings the EmergencyActivity
         */
        val notificationIntent = Intent(this, EmergencyActivity::class.java)

        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

        val notification = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.emergency_activated))
            .setContentText(getString(R.string.emergency_location_being_shared))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setTicker("Ticker")
            .setContentIntent(pendingIntent)
            .build()

        startForeground(ONGOING_NOTIFICATION_ID, notification)
    }

    /**
     * Clears the app's panic flag and posts a max-priority notification naming the emergency
     * number, with a formatted default when it is null. For panicType 1 it stops the panic sound.
     * It then refreshes the widget and stops the service.
     */
    private fun failedPanic() {

        App.applicationContext().activePanic = false

        val notificationId = 7772 // The number of the notification

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val mBuilder = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.emergency_panic))
            .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.emergency_no_contact_made, localEmergencyNumber ?: "9-1-1")))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_MAX)

        val mNotifyMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        mNotifyMgr.notify(notificationId, mBuilder.build())

        if (panicType == 1) {
            App.applicationContext().soundPanic(false, isTesting = false)
        }

        updatePanicWidget()

        stopSelf()
    }

    /**
     * Receivers registered for "panic-response" get the number to dial and whether tracking
     * started.
     */
    private fun broadcastPanicResponse(dispatchNumber: String, shouldStartTracker: Boolean) {

        val intent = Intent("panic-response")

        intent.putExtra("dispatchNumber", dispatchNumber)
        intent.putExtra("shouldStartTracker", shouldStartTracker)

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun broadcastArchiveEvent() {

        val intent = Intent("panic-archived")

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun broadcastEndStream() {

        val intent = Intent("end-panic-video-stream")

        // The stream's timer runs on the shared instance, which has no context of its own.
        LocalBroadcastManager.getInstance(App.applicationContext()).sendBroadcast(intent)
    }

    /**
     * Broadcasts an update to every PanicWidget instance; any error is logged and ignored.
     */
    private fun updatePanicWidget() {

        try {

            val appWidget = Intent(this, PanicWidget::class.java)

            appWidget.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

            val mgr = AppWidgetManager.getInstance(application)

            val widgetIds = mgr.getAppWidgetIds(ComponentName(application, PanicWidget::class.java))
            appWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)

            sendBroadcast(appWidget)

        } catch (ex: Exception) {
            Timber.e("ERROR updating widget")
        }
    }

    /**
     * Clears the shared session state, cancels all timers, stops location updates and swaps in a
     * fresh hub service for the next start.
     */
    override fun onDestroy() {
        super.onDestroy()

        Timber.d("destroy service")

        getInstance().bytes = null
        getInstance().sessionId = null
        getInstance().isPanicActive = false

        panicTimer?.cancel()
        fallbackTimer?.cancel()
        // The streaming timer is cancelled on the shared instance, while togglePanicStream cancels
        // the one on the object it was called on.
        getInstance().streamingTimer?.cancel()

        fusedLocationClient.removeLocationUpdates(locationCallback)

        getInstance().signalRService.closeConnection()
        /*
        re initialize the SignalR service class
         */
        getInstance().signalRService = SignalRService("mass")

        updatePanicWidget()
    }

    companion object {
        /**
         * A single PanicService built by its constructor; the running service and other callers
         * reach shared fields through it.
         */
        private val instance = PanicService()

        fun getInstance(): PanicService {
            return instance
        }
    }
}
