/*
 * Runs a safety timer as a started service. A start intent supplies duration, description and
 * contact ids, and the service then shows a foreground notification, reads the last known location
 * and registers the timer with the server. Once the server returns a session, it streams each
 * location fix to the tracker endpoint, along with a reverse-geocoded address. A countdown running
 * alongside broadcasts the seconds left, warns at two minutes and expires the timer on the server
 * at zero. onDestroy stops the countdown and location updates, then ends the timer on the server
 * unless a panic flag was set.
 */
package com.melrorel.campusshield.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.melrorel.campusshield.App
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.PRIMARY_NOTIFICATION_CHANNEL_ID
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.features.SafetyTimerActivity
import com.melrorel.campusshield.helpers.isAppOnForeground
import com.melrorel.campusshield.models.BasicResponse
import com.melrorel.campusshield.models.SafetyTimer
import com.melrorel.campusshield.models.SafetyTimerResponse
import com.melrorel.campusshield.models.Tracker
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class SafetyTimerService : Service() {
    companion object {
        /**
         * This object is built with a plain constructor, not the service Android starts, so the
         * sessionId, safetyTimer and isTimerActive written through getInstance() live here. The
         * running service's own fields, such as destroyed, cancelByPanic and countDownTimer, are
         * held separately on the instance Android starts.
         */
        private val instance = SafetyTimerService()

        fun getInstance(): SafetyTimerService {
            return instance
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        Timber.tag("SafetyTimer")
        return null
    }

    /**
     * Minutes, because setStreamingTimer multiplies by 60 and 1000; the default 20 gives 1,200,000
     * ms.
     */
    private var duration = 20
    private var description = ""
    private var contactIds = ""
    private var email = ""
    private var institutionId = 0



    //Tracker
    val ONGOING_NOTIFICATION_ID = 1000
    val TRACKER_DESIRED_INTERVAL = 5000L   // In milliseconds
    val TRACKER_FASTEST_INTERVAL = 3000L    // In milliseconds
    val TAG = "Tracker"
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    lateinit var locationRequest: LocationRequest
    /**
     * Null until the server answers and reset in onDestroy; tracker updates send "Undetermined"
     * while it is null.
     */
    private var sessionId: String? = null
    /**
     * Copied from the App flag in onDestroy and also read when a late server response arrives
     * after the service stopped.
     */
    private var cancelByPanic = false
    private var lastKnownLat = 0.0
    private var lastKnownLng = 0.0
    private var address: String? = null
    /**
     * Set only in onDestroy; initiateSafetyTimer checks it on the main thread before it starts
     * streaming.
     */
    private var destroyed = false
    lateinit var settingsClient: SettingsClient



    lateinit var locationCallback: LocationCallback

    private val apiService = MelroRelApiService.getMelroRelApi()
    var isTimerActive = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Bundle.getInt returns 0 for a missing key, so extras without "duration" give 0 rather
        // than keeping the default; a missing string keeps the previous value.
        duration = intent?.extras?.getInt("duration") ?: duration
        description = intent?.extras?.getString("description") ?: description
        contactIds = intent?.extras?.getString("contactIds") ?: contactIds
        // Only on Android O and later is the service put in the foreground with a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setForegroundNotification()
        }

        // The client and callback must exist before checkLocation, because the server response
        // later calls createLocationRequest with both.
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        createLocationCallBack()
        checkLocation()
        // Must run on every start, because onDestroy cancels countDownTimer, which is lateinit.
        setStreamingTimer()
        App.applicationContext().activeSafetyTimer = true
        getInstance().isTimerActive = true

        // START_STICKY lets the system restart the service with a null intent, in which case the
        // field defaults are used.
        return START_STICKY
    }

    private fun checkLocation() {
        // This request is only used to check settings; createLocationRequest builds the one that
        // is actually subscribed.
        locationRequest = LocationRequest()
        locationRequest.interval = TRACKER_DESIRED_INTERVAL
        locationRequest.fastestInterval = TRACKER_FASTEST_INTERVAL
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        settingsClient = LocationServices.getSettingsClient(this)
        val task: Task<LocationSettingsResponse> =
            settingsClient.checkLocationSettings(builder.build())

        task.addOnSuccessListener { locationSettingsResponse ->
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                // Got last known location. In some rare situations this can be null.
                lastKnownLat = location?.latitude ?: 0.0
                lastKnownLng = location?.longitude ?: 0.0
                Timber.d("Check Location: ${location?.latitude} ${location?.longitude} ${location?.accuracy}")
                // GlobalScope coroutines are not tied to the service, so the network call can
                // finish after onDestroy.
                GlobalScope.launch {
                    initiateSafetyTimer(lastKnownLat.toFloat(), lastKnownLng.toFloat())
                }
            }
        }
        // When location settings are off the timer is still started with the server, with the
        // last known coordinates (0.0 if none); a service cannot show the resolution dialog.
        task.addOnFailureListener { e ->
            if (e is ResolvableApiException) {
                // Resolution is not handled from the service.
            }
            GlobalScope.launch {
                initiateSafetyTimer(lastKnownLat.toFloat(), lastKnownLng.toFloat())
            }
        }
    }

    suspend fun initiateSafetyTimer(latitude: Float, longitude: Float) {
        val sharedPreferences = getSharedPreferences(
            getString(R.string.preference_file_key),
            Context.MODE_PRIVATE
        )
        // Missing profile values fall back to 0 or an empty string.
        institutionId = sharedPreferences.getInt(getString(R.string.institution_id), 0)
        email = sharedPreferences.getString(getString(R.string.email), "") ?: ""
        val phone = sharedPreferences.getString(getString(R.string.phone), "")
        val fullName = sharedPreferences.getString(getString(R.string.full_name), "")
        val userId = sharedPreferences.getInt(getString(R.string.user_id), 0)

        // The id starts at 0 and is replaced by the server's timerId when the start call succeeds.
        val safetyTimer = SafetyTimer(
            0,
            institutionId,
            userId,
            fullName ?: "",
            phone ?: "",
            contactIds,
            duration,
            latitude,
            longitude,
            description
        )
        // Stored before the call so that onDestroy can end this timer even if the service stops
        // while the request is in flight.
        getInstance().safetyTimer = safetyTimer

        val apiResultHandler = ApiResultHandler()
        // The non-null assertion holds because the timer was stored just above.
        val response: SafetyTimerResponse? =
            apiResultHandler.safeApiCall({ apiService.startSafetyTimerAsync(getInstance().safetyTimer!!).await() }, "Error Initiating Safety Timer")
        // A null response is treated as a failed start, so no location streaming begins.
        if (response === null) {
            Timber.d( "Should not start tracker")
        } else {
            Timber.d( "Session Id: ${response.sessionId}")
            Timber.d( "Timer Id: ${response.timerId}")
            getInstance().sessionId = response.sessionId
            getInstance().safetyTimer?.id = response.timerId
            // Location streaming starts only after the server returns a session, so every tracker
            // update can carry a session id. A timer stopped before the server answered is ended
            // there instead; this runs on the main looper, as onDestroy does.
            withContext(Dispatchers.Main) {
                if (!destroyed) createLocationRequest()
                else if (!cancelByPanic) endSafetyTimer(safetyTimer)
            }
        }

    }
    private var safetyTimer: SafetyTimer? = null
    /**
     * Does nothing if no timer was stored; the server's response is not inspected.
     */
    suspend fun expireSafetyTimer() {
        getInstance().safetyTimer?.let {
            val apiResultHandler = ApiResultHandler()
            val response: BasicResponse? =
                apiResultHandler.safeApiCall({ apiService.expireSafetyTimerAsync(it).await() }, "Error Initiating Safety Timer")
        }
    }

    /**
     * Logs only the success flag; a null response logs null.
     */
    suspend fun endSafetyTimer(safetyTimer: SafetyTimer) {
        val apiResultHandler = ApiResultHandler()
        val response: BasicResponse? =
            apiResultHandler.safeApiCall({ apiService.endSafetyTimerAsync(safetyTimer).await() }, "Error Ending Safety Timer")
        Timber.d( "End safety timer result: ${response?.success}")
    }

    private lateinit var countDownTimer: CountDownTimer

    private fun setStreamingTimer() {
        // The product is computed as an Int before widening, so it fits only for durations up to
        // 35,791 minutes. Ticks arrive once per second.
        countDownTimer = object : CountDownTimer((duration * 60 * 1000).toLong(), 1000) {
            override fun onFinish() {
                GlobalScope.launch{
                    warningNotifcation(0)
                    expireSafetyTimer()
                }
        }
        override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 119,600 ms left reads as 119 seconds.
                val secondsRemaining: Int = (millisUntilFinished / 1000).toInt()
            // Seconds are broadcast only while this app is in the foreground, so listeners see no
            // updates while it is in the background.
            if(isAppOnForeground(this@SafetyTimerService, packageName)) {
                broadcastSeconds(secondsRemaining)
            }
            // Only an exact 120 triggers the warning; the expiry notice comes from onFinish with
            // 0.
            when(secondsRemaining) {
                120 -> { warningNotifcation(2) } //2 minute warning
            }
        }
    }.start()
    }

    /**
     * Called on the main thread from initiateSafetyTimer, after a session id exists.
     */
    fun createLocationRequest() {
        locationRequest = LocationRequest()
        locationRequest.interval = TRACKER_DESIRED_INTERVAL
        locationRequest.fastestInterval = TRACKER_FASTEST_INTERVAL
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // Callbacks run on the main looper, the same thread that onDestroy uses to remove them.
        fusedLocationClient.requestLocationUpdates(
            locationRequest, locationCallback, Looper.getMainLooper())
    }

    private fun createLocationCallBack() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult != null) {
                    // A batch of several fixes sends one tracker update per fix.
                    for (location in locationResult.locations) {
                        Timber.d("Safety Timer Location Callback: ${location.latitude} ${location.longitude} ${location.accuracy}")
                        lastKnownLat = location.latitude
                        lastKnownLng = location.longitude

                        // The lookup runs asynchronously, so the tracker built below carries the
                        // address from an earlier lookup, which is null on the first fix.
                        GlobalScope.launch {

                            getAddressFromGeocoder(lastKnownLat, lastKnownLng)
                        }

                        // Reads the session id from the companion instance, where
                        // initiateSafetyTimer stored it.
                        val tracker = Tracker(
                            SafetyTimerService.getInstance().sessionId ?: "Undetermined",
                            lastKnownLng,
                            lastKnownLat,
                            "",
                            "MobileSafetyTimer",
                            email,
                            address)

                        apiService.updateTrackerAsync(tracker)
                    }
                }
            }
        }
    }


    /**
     * Tapping the notification opens SafetyTimerActivity.
     */
    private fun setForegroundNotification() {
        val notificationIntent = Intent(this, SafetyTimerActivity::class.java)

        val pendingIntent: PendingIntent =
            notificationIntent.let { notificationIntent ->
                PendingIntent.getActivity(this, 0, notificationIntent, 0)
            }
        //Get an instance of NotificationCompat.Builder
        //Build the notification
        val notification: Notification = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.safety_timer_activated_title))
            .setContentText(getString(R.string.safety_timer_activated_body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setTicker("Ticker")
            .setContentIntent(pendingIntent)
            .build()
        // The ongoing notification uses id 1000, separate from the warning id 7001, so the two
        // never replace each other.
        startForeground(ONGOING_NOTIFICATION_ID, notification)

    }

    /**
     * A value of 0 selects the expired texts and any other value selects the low-time texts. Both
     * use id 7001, so the expiry notice replaces the two-minute warning, and auto-cancel removes
     * it when tapped.
     */
    fun warningNotifcation(timeRemaining: Int) {
        val notificationTitle = when (timeRemaining) {
            0 -> getString(R.string.safety_timer_expired_title)
            else -> getString(R.string.safety_timer_low_warning_title)
        }
        val notificationBody = when (timeRemaining) {
            0 -> getString(R.string.safety_timer_expired_body)
            else -> getString(R.string.safety_timer_low_warning_body)
        }
        val notificationIntent = Intent(this, MainActivity::class.java)

        val pendingIntent: PendingIntent =
            notificationIntent.let { notificationIntent ->
                PendingIntent.getActivity(this, 0, notificationIntent, 0)
            }
        //Get an instance of NotificationCompat.Builder
        //Build the notification
        val notification: Notification = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(notificationTitle)
            .setContentText(notificationBody)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        NotificationManagerCompat.from(this).notify(7001, notification)
    }

    /**
     * Receivers register for the local action "seconds-remaining" and read the "seconds" extra.
     */
    fun broadcastSeconds(secondsRemaining: Int) {
        val intent = Intent("seconds-remaining")
        intent.putExtra("seconds", secondsRemaining)

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }



    /**
     * Called from a GlobalScope coroutine because Geocoder.getFromLocation blocks; only
     * IOException is caught.
     */
    fun getAddressFromGeocoder(lat: Double, lng: Double) {
        try {
            val geoCoder = Geocoder(this, Locale.getDefault())
            val addressList: List<Address> = geoCoder.getFromLocation(
                lat,
                lng,
                1
            )

            // At most one result is requested; when none is found, the previously stored address
            // is kept.
            if (addressList.size == 1) {
                val address = addressList[0]
                // Missing parts become empty strings, giving the format "number street, locality,
                // adminArea postalCode"; with no house number, the string begins with a space.
                val addressString = if(address != null) { "${address?.subThoroughfare ?: ""} ${address?.thoroughfare ?: ""}, ${address?.locality ?: ""}, ${address?.adminArea ?: ""} ${address?.postalCode ?: ""}" } else null
                this.address = addressString
            }

        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * The order matters: the countdown stops first so no further ticks or expiry fire, then flags
     * and session are cleared before the server call is launched.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer.cancel()
        destroyed = true
        App.applicationContext().activeSafetyTimer = false
        getInstance().isTimerActive = false
        getInstance().sessionId = null
        // The App flag is read, then reset, so the next timer starts with cancelByPanic false.
        cancelByPanic = App.applicationContext().cancelByPanic
        App.applicationContext().cancelByPanic = false

        // A timer ended by panic is not ended here; the stored timer on the companion instance is
        // not cleared.
        GlobalScope.launch {
            Timber.d( "should end safety timer. Canceled By Panic: ${cancelByPanic}")
            if(!cancelByPanic) {
                getInstance().safetyTimer?.let {
                    endSafetyTimer(it)
                }
            }
        }

        // Stops streaming. If the server never answered, no updates were ever requested, and a
        // late answer sees destroyed as true and does not request them.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }


}
