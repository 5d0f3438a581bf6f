/*
 * Tracks the device location with the fused location provider and turns each fix into an Address
 * through reverse geocoding. Each start gets a client, builds the callback, builds a high-accuracy
 * request, and reads the cached last location once. It then checks the location settings, and only
 * if they pass does it request updates on the main looper. The cached fix and every update write
 * lastKnownLat and lastKnownLng and start a geocode that replaces address. Bound clients read
 * these public fields; onDestroy removes the callback.
 */
package com.melrorel.campusshield.services

import android.app.Service
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.os.Binder
import android.os.IBinder
import android.os.Looper

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.models.Address

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class LocationService : Service() {
    /**
     * 0.0 means no fix yet; checkLocation treats a 0.0 coordinate as unknown and skips geocoding.
     */
    var lastKnownLat = 0.0
    var lastKnownLng = 0.0

    /**
     * Set in onStartCommand; onDestroy assumes that a start has happened.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    lateinit var settingsClient: SettingsClient
    lateinit var locationRequest: LocationRequest
    lateinit var locationCallback: LocationCallback



    private val apiService = MelroRelApiService.Factory.getMelroRelApi()
    private val binder = LocalBinder()
    /**
     * The requested update interval; FASTEST_INTERVAL lets updates arrive as often as every 3000
     * ms when other requests produce them.
     */
    val DESIRED_INTERVAL: Long = 5000   //ms based, 5 seconds
    val FASTEST_INTERVAL: Long = 3000   //ms based, 3 seconds
    /**
     * Replaced by each successful lookup; it keeps its earlier value when a lookup finds nothing
     * or throws IOException.
     */
    var address: Address? = null

    override fun onBind(intent: Intent): IBinder? {
        Timber.tag("Location")
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start first removes the earlier start's updates, so only one callback runs and
        // onDestroy removes it.
        if (::locationCallback.isInitialized) fusedLocationClient.removeLocationUpdates(locationCallback)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // The callback must exist before createLocationRequest, whose success listener registers
        // it.
        createLocationCallBack()
        createLocationRequest()
        checkLocation()

        // START_STICKY restarts the service with a null intent, which is fine because the intent
        // is not read.
        return Service.START_STICKY
    }

    private fun checkLocation() {
        // lastLocation gives null when no cached fix exists; both coordinates then become 0.0 and
        // no geocode starts.
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            lastKnownLat = location?.latitude ?: 0.0
            lastKnownLng = location?.longitude ?: 0.0

            Timber.d("Check Location: ${location?.latitude} ${location?.longitude} ${location?.accuracy}")

            // A fix lying exactly on the equator or the prime meridian is skipped too.
            if (lastKnownLat != 0.0 && lastKnownLng != 0.0) {
                getAddressFromGeocoder(lastKnownLat, lastKnownLng)
            }
        }
    }

    /**
     * Needs fusedLocationClient and locationCallback to be set first, since the success listener
     * uses both.
     */
    fun createLocationRequest() {
        locationRequest = LocationRequest().apply {
            interval = DESIRED_INTERVAL
            fastestInterval = FASTEST_INTERVAL
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        settingsClient = LocationServices.getSettingsClient(this)
        val task = settingsClient.checkLocationSettings(builder.build())

        // Updates start only when the device settings meet the request; otherwise the service
        // holds just the cached fix from checkLocation.
        task.addOnSuccessListener {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }

        task.addOnFailureListener {
            Timber.e(it.message)
            if (it is ResolvableApiException) {
                //resolution is not handled here
            }
        }
    }

    private fun createLocationCallBack() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult != null) {
                    // One result can batch several locations; each one launches its own geocode,
                    // and address ends up with whichever lookup finishes last.
                    for (location in locationResult.locations) {
                        Timber.d("Panic Location Callback: ${location.latitude} ${location.longitude} ${location.accuracy}")
                        lastKnownLat = location.latitude
                        lastKnownLng = location.longitude
                        getAddressFromGeocoder(lastKnownLat, lastKnownLng)
                    }
                }
            }
        }
    }


    //get the address from Geocoder
    private fun getAddressFromGeocoder(lat: Double, lng: Double) = GlobalScope.launch(Dispatchers.Main) {
        // Runs on the main dispatcher, so address is always written on the main thread.
        try {
            Timber.d("Latitude: $lat, Longitude: $lng")
            val geocoder = Geocoder(this@LocationService, Locale.getDefault())
            // This is a blocking network lookup, so it runs on IO rather than on the main looper
            // thread that delivers the updates; without a geocoding backend it gives null.
            val addresses = withContext(Dispatchers.IO) { geocoder.getFromLocation(lat, lng, 1) }

            // At most one result is asked for, so a size of 1 means a match; an empty or null list
            // leaves address unchanged.
            if (addresses?.size == 1) {
                val addressObj = addresses[0]

                address = if (addressObj != null) {
                    // Joins the street number and the street name with a space; a missing part
                    // shows up as the text null.
                    val addressLn1 = "${addressObj.subThoroughfare} ${addressObj.thoroughfare}"
                    val city = addressObj.locality
                    val state = addressObj.adminArea
                    val zip = addressObj.postalCode

                    // Address takes its fields by position; the first and third are left null.
                    Address(null, addressLn1, null, city, state, zip)
                } else {
                    null
                }
            }
        } catch (ex: IOException) {
            // Geocoder throws IOException when the lookup fails; the failure is only printed.
            ex.printStackTrace()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Removes the callback that was registered by the latest start.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    inner class LocalBinder : Binder() {
        /**
         * Bound clients use this to reach the service and read its location and address fields.
         */
        fun getService(): LocationService = this@LocationService
    }
}
