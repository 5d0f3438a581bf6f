/*
 * Turns each incoming note's intent extras into a stored row and a system notification, either at
 * once or only when the device is inside one of the note's polygons. onStartCommand copies the
 * extras into fields and picks a path: direct submission, or a geofence check in which
 * createLocationRequest starts high-accuracy updates whose callback keeps lastKnownLat/Lng current
 * while checkLocationAndSubmit tests the position and retries every five seconds. Submission is
 * insertToLocalDB, which saves the row and then sends a local broadcast, followed by
 * sendNotification. Notes that arrive during a check are queued and replayed on the main thread
 * when it ends, and the service stops itself once nothing is left to check.
 */
package com.melrorel.campusshield.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.PRIMARY_NOTIFICATION_CHANNEL_ID
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.helpers.stripHrefTags
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.Notification
import com.melrorel.campusshield.repositories.NotificationRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

class MassNoteService : Service() {
    val TAG = "Tracker"
    var notificationId: Int = 0
    private var categoryId = 0

    private var title: String = ""
    var message: String = ""
    private var polygonString: String = ""
    private var checkGeofence: Boolean = true
    private var type: String = "massNote"
    private var safetyPolling: Boolean = false

    private var pushTitle: String = ""
    /**
     * With a threshold of 3, a note whose position is never inside gets four checks (numAttempts
     * 0, 1, 2, 3) about five seconds apart, so roughly 15 seconds pass before the note is dropped.
     */
    val attemptThreshold = 3
    var numAttempts = 0
    // The fields above hold one note at a time: notes that come while a note's geofence is being
    // checked wait here until that check ends.
    private val waitingNotes = mutableListOf<Intent?>()
    /**
     * This flag is true from the start of a geofence check until the main-thread block in
     * checkLocationAndSubmit clears it, and while it is true onStartCommand queues new notes
     * instead of handling them.
     */
    private var isCheckingGeofence = false

    private var fusedLocationClient: FusedLocationProviderClient? = null
    lateinit var locationRequest: LocationRequest
    private var hasRecievedFreshLocation: Boolean = false
    lateinit var locationCallback: LocationCallback
    lateinit var settingsClient: SettingsClient
    /**
     * Both start at 0.0 and are kept across notes, so a null location read falls back to the last
     * position seen by this service.
     */
    var lastKnownLat = 0.0;
    var lastKnownLng = 0.0;

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (isCheckingGeofence) {
            // The intent is queued as it is, even when null, and replayed later through this same
            // method.
            waitingNotes.add(intent)
            return START_STICKY
        }
        // A missing string extra keeps the previous note's value. Bundle.getBoolean and getInt
        // return false and 0 for a missing key, so checkGeofence is true only when the intent or
        // its extras are null.
        title = intent?.extras?.getString("title") ?: title
        message = intent?.extras?.getString("message") ?: message
        polygonString = intent?.extras?.getString("polygonString") ?: polygonString
        checkGeofence = intent?.extras?.getBoolean("checkGeofence") ?: true
        type = intent?.extras?.getString("type") ?: type
        notificationId = intent?.extras?.getInt("notificationId") ?: 0
        categoryId = intent?.extras?.getInt("categoryId") ?: 0
        safetyPolling = intent?.extras?.getBoolean("safetyPolling") ?: false

        // A later start makes a new callback, so the updates of the one it replaces stop first.
        if (::locationCallback.isInitialized) fusedLocationClient?.removeLocationUpdates(locationCallback)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        createLocationCallBack()

        pushTitle = getString(if (type == "massNote") R.string.notifications_new_mass_note else if (type == "tipSolicitation") R.string.notifications_see_something else R.string.notifications_new_notification)
        // Without fine location permission, a note that needs a geofence check is dropped: no row
        // is saved and no notification is shown.
        if (checkGeofence && !isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            stopSelf()
            return Service.START_STICKY
        }

        if (checkGeofence) {
            // The flag is set before the check starts, so any note that arrives while the location
            // is being read gets queued.
            isCheckingGeofence = true
            createLocationRequest()
            checkLocationAndSubmit()
        } else {
            insertToLocalDB()
            sendNotification(message, notificationId)
        }

        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    internal fun checkLocationAndSubmit() {
        // Play Services runs Task listeners on the main thread. A null location leaves the
        // previous coordinates in use.
        fusedLocationClient?.lastLocation?.addOnSuccessListener { location ->
            lastKnownLat = location?.latitude ?: lastKnownLat
            lastKnownLng = location?.longitude ?: lastKnownLng
            Log.d(TAG, "Check Location: " + location?.latitude + " " + location?.longitude + " " + location?.accuracy)

            // The test is evaluated now, with the coordinates as they stand, before the coroutine
            // starts.
            val isInsideGeofence = checkLocationAgainstGeofences()
            GlobalScope.launch {
                if (isInsideGeofence || numAttempts >= attemptThreshold) {
                    if(isInsideGeofence) {
                        insertToLocalDB()
                        sendNotification(message, notificationId)
                    }
                    // The notes that waited are taken in turn on the main thread, each with a
                    // fresh count; the service stops once none is left to check.
                    withContext(Dispatchers.Main) {
                        isCheckingGeofence = false
                        numAttempts = 0
                        // A replayed note that needs its own check sets the flag again, which ends
                        // the loop and leaves the rest queued for when that check finishes. The
                        // counter is reset first so each note gets its own set of attempts.
                        while (!isCheckingGeofence && waitingNotes.isNotEmpty()) onStartCommand(waitingNotes.removeAt(0), 0, 0)
                        if (!isCheckingGeofence) stopSelf()
                    }
                } else {
                    numAttempts++
                    delay(5000)
                    // The next read may return a position that the active updates have refreshed
                    // in the meantime.
                    checkLocationAndSubmit()
                }
            }
        }
    }

    /**
     * Updates every 5 s (at most every 3 s) are requested only if the settings check succeeds.
     * They arrive on the main looper and refresh lastKnownLat/Lng for the retries.
     */
    fun createLocationRequest() {
        locationRequest = LocationRequest().apply {
            interval = 5000
            fastestInterval = 3000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
        settingsClient = LocationServices.getSettingsClient(this)
        val task = settingsClient.checkLocationSettings(builder.build())
        task.addOnSuccessListener {
            if (fusedLocationClient != null) {
                fusedLocationClient!!.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            }
        }

        task.addOnFailureListener { e ->
            val shouldResolve = e is ResolvableApiException
            if (shouldResolve) {

            }
        }
    }

    private fun createLocationCallBack() {
        locationCallback = object : LocationCallback() {
            // A null result is ignored. When several locations come in one batch, each overwrites
            // the last, so the final one wins.
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult == null) {
                    return
                }
                for (location in locationResult.locations) {
                    Log.d(TAG, "Panic Location Callback: " + location.latitude + " " + location.longitude + " " + location.accuracy)

                    lastKnownLat = location.latitude
                    lastKnownLng = location.longitude
                    hasRecievedFreshLocation = true
                }
            }
        }
    }

    // Polygons are separated by '&', points by '|' and each point's coordinates by '@';
    // each polygon is tested with a ray-casting point-in-polygon check.
    internal fun checkLocationAgainstGeofences(): Boolean {
        try {
            // dropLastWhile removes trailing empty pieces. An empty polygonString therefore gives
            // no polygons and the method returns false.
            val polygons = polygonString.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val testy = lastKnownLat
            val testx = lastKnownLng
            for (polygon in polygons) {
                val points = polygon.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val yPoints = ArrayList<Double>()
                val xPoints = ArrayList<Double>()
                for (point in points) {
                    val coords = point.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // The first coordinate is latitude, used as y, and the second is longitude,
                    // used as x. A malformed point throws, is caught, and makes the whole check
                    // false unless an earlier polygon already matched.
                    val lat = java.lang.Double.parseDouble(coords[0])
                    xPoints.add(java.lang.Double.parseDouble(coords[1]))
                    yPoints.add(lat)
                }

                var inside = false
                var i = 0
                // j starts at the last vertex, so the first edge tested is the closing edge back
                // to vertex 0.
                var j = points.size - 1
                while (i < points.size) {
                    // An edge counts when it straddles the test latitude and crosses it east of
                    // the test longitude. The straddle test, checked first, means the two y values
                    // differ, so the division is never by zero. For "0@0|2@0|2@2|0@2" and the
                    // point (1, 1), only the edge at longitude 2 counts, giving one toggle, so the
                    // point is inside.
                    if (yPoints[i] > testy != yPoints[j] > testy && testx < (xPoints[j] - xPoints[i]) * (testy - yPoints[i]) / (yPoints[j] - yPoints[i]) + xPoints[i]) {
                        inside = !inside
                    }
                    // j takes the old i and i moves on, so each step tests the edge from the
                    // previous vertex to the current one.
                    j = i++
                }

                Log.d("Polygons", "Location in polygon? : " + if (inside) "true" else "false")
                if (inside) {
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * The broadcast is sent only after the insert returns, so receivers that reload will see the
     * new row.
     */
    internal fun insertToLocalDB() {
        // The row is built at once, from this note's fields, before a next note can change them.
        // It uses the time of insertion, not the time the note was sent.
        val notification = Notification(0, 0, title, message, type, null, System.currentTimeMillis(), categoryId, notificationId, safetyPolling, false)
        GlobalScope.launch {
            val serviceContext: Context = this@MassNoteService
            val database = AppRoomDatabase.getDatabase(serviceContext, this)
            val repository = NotificationRepository(database.notificationDao())
            repository.insert(notification)
            broadcastNotification()
        }
    }

    internal fun sendNotification(messageBody: String, id: Int) {
        // The date is localized in LONG style in the system zone and reflects the time the
        // notification is shown.
        val currentTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()), ZoneId.systemDefault())
        val formattedDate = currentTime.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG).withZone(ZoneId.systemDefault())).toString()

        val intent = Intent(this, MainActivity::class.java).apply {
            // The extras come from the fields, not the parameters. messageBody only sets the shown
            // text, and it is shown with its href tags stripped, while the intent carries the raw
            // message.
            putExtra("notificationId", notificationId)
            putExtra("notificationTitle", title)
            putExtra("notificationMessage", message)
            putExtra("notificationType", this@MassNoteService.type)
            putExtra("date", formattedDate)
            putExtra("categoryId", categoryId)
            putExtra("safetyPolling", safetyPolling)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The note's id is the request code, so each notification keeps its own extras, and
        // FLAG_ONE_SHOT makes the intent usable once; tapping the notification opens MainActivity
        // with the note's fields.
        val pendingIntent = PendingIntent.getActivity(this, id,
                intent, PendingIntent.FLAG_ONE_SHOT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(pushTitle)
                .setContentText(messageBody.stripHrefTags())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notifications with the same id replace each other, so notes whose id defaulted to 0
        // overwrite one another.
        notificationManager.notify(id, notificationBuilder.build())
    }

    private fun broadcastNotification() {
        // The broadcast has no extras, so receivers must re-read the stored notes themselves.
        val intent = Intent("mass-note-change")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onBind(intent: Intent): IBinder? {
        // The service is only started, never bound, so binding returns no interface.
        return null
    }

    override fun onDestroy() {
        super.onDestroy()

        if(fusedLocationClient != null) {
            // This stops the updates started by createLocationRequest so they do not outlive the
            // service.
            fusedLocationClient!!.removeLocationUpdates(locationCallback)
        }
    }
}
