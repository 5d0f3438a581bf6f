package com.melrorel.campusshield.services

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.IBinder
import android.os.Looper
import android.util.Log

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
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.Wifi
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.models.Tip

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TipService : Service() {

    val TAG = "Tracker"

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    // Location Stuff
    lateinit var locationRequest: LocationRequest
    lateinit var locationCallback: LocationCallback
    lateinit var settingsClient: SettingsClient
    var lastKnownLat: Double = 0.0
    var lastKnownLng: Double = 0.0
    private var hasRecievedFreshLocation = false
    var numAttempts = 0
    val attemptThreshold = 1

    // Submission Props
    private var message = ""
    private var anonymous = false
    private var categoryId = 0
    private var categoryName = "Other"
    private var attachmentIds = ""

    // API service
    private val apiService = MelroRelApiService.getMelroRelApi()

    /**
     * Extras that are missing keep the values from the previous start, since the fields outlive a
     * single command. A missing "anonymous" or "categoryId" key yields false or 0 rather than
     * null, so the elvis fallback only applies when the intent or its extras are null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        message = intent?.extras?.getString("message") ?: message
        anonymous = intent?.extras?.getBoolean("anonymous") ?: anonymous
        categoryName = intent?.extras?.getString("categoryName") ?: categoryName
        categoryId = intent?.extras?.getInt("categoryId") ?: categoryId
        attachmentIds = intent?.extras?.getString("attachmentIds") ?: attachmentIds

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        createLocationCallBack()

        // If we dont have location permission we submit right away without waiting for a location
        if (!isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

            GlobalScope.launch {
                submitTip(message, anonymous, categoryId, categoryName, attachmentIds)
            }
            // Without permission no location callback is registered, so a restart would have
            // nothing to wait for. Location-enabled starts return START_STICKY instead.
            return START_NOT_STICKY
        }

        createLocationRequest()

        // If we do have location permission we registered in createLocationRequest() so we have to await the result
        checkLocationAndSubmit(message, anonymous, categoryId, categoryName, attachmentIds)

        return START_STICKY
    }

    /**
     * The tip's content is passed along rather than read from the fields, so a tip started while
     * this one waits for a location does not replace what this one sends.
     */
    fun checkLocationAndSubmit(message: String, anonymous: Boolean, categoryId: Int, categoryName: String, attachmentIds: String) {

        // Register a callback to check if we have a valid lastLocation
        fusedLocationClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location> {
            override fun onSuccess(location: Location?) {
                // A null location keeps the earlier coordinates. The starting values are 0.0,
                // which is what gets submitted if no fix ever arrives.
                lastKnownLat = location?.latitude ?: lastKnownLat
                lastKnownLng = location?.longitude ?: lastKnownLng

                Log.d(TAG, "Check Location: ${location?.latitude} ${location?.longitude} ${location?.accuracy}")

                GlobalScope.launch {
                    // Have to make sure we submit SOME sort of location data.  We have a default
                    // we try to grab the most recent. If we dont have it yet we try again.
                    if (location == null && numAttempts < attemptThreshold) {
                        numAttempts += 1
                        delay(5000)
                        checkLocationAndSubmit(message, anonymous, categoryId, categoryName, attachmentIds)
                    }
                    // Once the attempts are used up and we still havent got a location just submit what we have.
                    else {
                        submitTip(message, anonymous, categoryId, categoryName, attachmentIds)
                    }
                }

            }
        })
    }

    /**
     * This runs on a GlobalScope coroutine and may overlap with location callbacks on the main
     * looper. lastKnownLat and lastKnownLng are read once, when the Tip is built.
     */
    suspend fun submitTip(message: String, anonymous: Boolean, categoryId: Int, categoryName: String, attachmentIds: String) {

        // Grab current user info from pref
        val sharedPreferences = getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        val instId = sharedPreferences.getInt(getString(R.string.institution_id), 0)
        // The elvis only applies to a stored null. A missing key returns the "" default, not
        // "Unknown".
        val email = sharedPreferences.getString(getString(R.string.email), "") ?: "Unknown"
        val phone = sharedPreferences.getString(getString(R.string.phone), "") ?: "Unknown"
        val name = sharedPreferences.getString(getString(R.string.full_name), "") ?: "Unknown"
        val secPin = sharedPreferences.getString(getString(R.string.secure_pin), "")
        val secret = sharedPreferences.getString(getString(R.string.mobile_auth_token), "") ?: "Unknown"
        val userId = sharedPreferences.getInt(getString(R.string.user_id), 0)
        val uuid = sharedPreferences.getString(getString(R.string.uuid), "")

        // BSSID of the current Wi-Fi network, if any
        val wifi = Wifi(this).getBssid() ?: ""

        val tip = Tip(
            fullName = name,
            email = email,
            phone = phone,
            userId = userId,
            institutionId = instId,
            latitude =  lastKnownLat,
            longitude =  lastKnownLng,
            bssid =  wifi,
            message =  message,
            attachmentIds =  attachmentIds,
            categoryId =  categoryId,
            categoryName =  categoryName,
            anonymous =  anonymous,
            mobileAuthToken =  secret
        )

        // A failed request gives no session, and listeners are sent a blank id.
        val response = try {
            apiService.submitTipAsync(tip).await()
        } catch (e: Exception) {
            null
        }

        // Notify listeners of the new session id
        broadcastTipResponse(response?.sessionId ?: "")

        // We done.
        stopSelf()
    }

    fun createLocationRequest() {

        // The interval values are in milliseconds: updates arrive roughly every 5 s, and never
        // more often than every 3 s.
        locationRequest = LocationRequest().apply {
            interval = 5000
            fastestInterval = 3000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        var builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
        settingsClient = LocationServices.getSettingsClient(this)
        val task = settingsClient.checkLocationSettings(builder.build())

        task.addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
            override fun onSuccess(locationSettingsResponse: LocationSettingsResponse?) {
                // Updates are requested only after the settings check succeeds. On failure the
                // callback never runs, and submission relies only on lastLocation.
                fusedLocationClient.requestLocationUpdates(
                    locationRequest, locationCallback, Looper.getMainLooper()
                )
            }
        })

        task.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                Log.e("TipService", e.message)
                // Nothing is done here, so the failure is only logged.
                if (e is ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                }
            }
        })
    }

    private fun createLocationCallBack() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult != null) {
                    // Every location in the batch is applied in order, so the last one in the list
                    // wins.
                    for (location in locationResult.locations) {
                        Log.d(TAG, "Panic Location Callback: ${location.latitude} ${location.longitude} ${location.accuracy}")
                        lastKnownLat = location.latitude
                        lastKnownLng = location.longitude

                        // Special Case.  We have to know if we have a RECENT location yet.
                        hasRecievedFreshLocation = true
                    }
                }

            }
        }
    }

    /**
     * Receivers must register for the action "tip-response" with a LocalBroadcastManager in the
     * same process.
     */
    private fun broadcastTipResponse(sessionId: String) {
        val intent = Intent("tip-response")
        intent.putExtra("sessionId", sessionId)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // locationCallback and fusedLocationClient are lateinit fields. They are set in
        // onStartCommand, so destroying the service before any start command would throw here.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

}
