/*
 * Shows bus positions from the API as markers on a map overlay and refreshes them every five
 * seconds while the fragment is resumed. onAttach must run first, because it sets the colors, the
 * location client and the close listener that later steps use. onCreateView forwards lifecycle
 * calls to the MapView. Once the map is ready, it centres the camera on the last known device
 * location, draws the markers and starts the polling loop. The shared polling flag is cleared by
 * onPause and onDestroy so the loop ends after its current wait, and onResume sets it again and
 * relaunches the loop if it has ended.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.features.BusTrackerRoutesActivity
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.dpToPixels
import com.melrorel.campusshield.models.BusPin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BusTrackerOverlayFragment : Fragment() {

    /**
     * Default title, kept unless the arguments carry a non-null value under MAP_TITLE.
     */
    private var mapTitle = "Bus Tracker"

    private var mMap: GoogleMap? = null
    private var mMapView: MapView? = null
    private var listener: OnFragmentInteractionListener? = null
    val apiService = MelroRelApiService.getMelroRelApi()
    /**
     * Mirrors the pins currently drawn; it is emptied and refilled only when a fetch returns at
     * least one pin.
     */
    var busLocations = mutableListOf<BusPin>()
    /**
     * Stays null until the getMapAsync callback runs, so fetches before then draw nothing and
     * onResume will not start polling.
     */
    var googleMap: GoogleMap? = null
    /**
     * Assigned in onAttach, which runs before onCreateView, so the map callback can use it.
     */
    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Read by startLocationPolling after each five-second wait to decide whether to go round
     * again.
     */
    var polling = false
    // The polling loop; it ends on the first check after a pause, and onResume starts it again.
    private var pollingJob: Job? = null

    /**
     * Defaults that onAttach replaces with the values from AppColors.
     */
    private var primaryColor = APP_COLOR_PRIMARY
    private var emergencyColor = APP_COLOR_EMERGENCY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mapTitle = it.getString(MAP_TITLE) ?: mapTitle
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_bus_tracker_overlay, container, false)
        mMapView = view.findViewById(R.id.mapView) as MapView

        // MapView needs the fragment's lifecycle calls forwarded to it, starting with onCreate and
        // the saved state.
        mMapView?.onCreate(savedInstanceState)
        mMapView?.onResume()
        // needed to get the map to display immediately

        try {
            // Any exception here is only printed, and the view is still built.
            MapsInitializer.initialize(activity!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        mMapView?.getMapAsync{ mMap ->
            googleMap = mMap

            // For showing a move to my location button
            googleMap?.isMyLocationEnabled = true

            // For getting the current location of the user.
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                var latitude = location?.latitude
                var longitude = location?.longitude
                // lastLocation yields null when the device has no recent fix, and the camera then
                // stays where the map put it.
                if(latitude != null && longitude != null) {
                    val currentPosition = LatLng(latitude, longitude)
                    val cameraPosition = CameraPosition.Builder()
                        .target(currentPosition)
                        .zoom(12.0f)
                        .build()
                    googleMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                }
            }

            getBusLocations()

            // Polling starts only after the map exists, so every fetch in the loop has a map to
            // draw on.
            pollingJob = GlobalScope.launch(Dispatchers.Main) {
                polling = true
                startLocationPolling()
            }

        }

        var sharedPreferences = context?.getSharedPreferences(
            getString(R.string.preference_file_key),
            MODE_PRIVATE
        )

        val store = Store()
        // A missing settings entry falls back to an empty string before it is deserialized.
        var institutionSettingsJson = sharedPreferences?.getString(
            getString(R.string.institution_settings), "")
        var institutionSettings = store.deserializeInstitutionSettings(institutionSettingsJson)

        // With the slider on, the close text uses the primary colour, the header gets an 8dp top
        // margin and the schedule button a 5dp end margin. With it off, the slider is gone, the
        // text is white, and the margins are 0dp and 45dp.
        if(institutionSettings.emergencySliderEnabled) {
            val emergencySlider = view.findViewById<FrameLayout>(R.id.emergencySlider)
            emergencySlider.visibility = View.VISIBLE
            var sliderFragment = PanicSliderFragment.newInstance(false, emergencyColor, primaryColor)
            childFragmentManager.beginTransaction()
                .replace(R.id.emergencySlider, sliderFragment)
                .commit()

            view.findViewById<TextView>(R.id.closeMapOverlay).setTextColor(Color.parseColor(primaryColor))
            // The params object is changed and then assigned back to the view, which makes the
            // layout apply the new margin.
            var headerMapOverlayParams = view.findViewById<ConstraintLayout>(R.id.headerMapOverlay).layoutParams as ConstraintLayout.LayoutParams
            headerMapOverlayParams.topMargin = dpToPixels(context, 8f)
            view.findViewById<ConstraintLayout>(R.id.headerMapOverlay).layoutParams = headerMapOverlayParams

            var scheduleButtonParams = view.findViewById<Button>(R.id.scheduleButton).layoutParams as ConstraintLayout.LayoutParams
            scheduleButtonParams.marginEnd = dpToPixels(context, 5f)
            view.findViewById<Button>(R.id.scheduleButton).layoutParams = scheduleButtonParams
        } else {
            var emergencySlider = view.findViewById<FrameLayout>(R.id.emergencySlider)
            emergencySlider.visibility = View.GONE
            view.findViewById<TextView>(R.id.closeMapOverlay).setTextColor(Color.parseColor("#FFFFFF"))
            var headerMapOverlayParams = view.findViewById<ConstraintLayout>(R.id.headerMapOverlay).layoutParams as ConstraintLayout.LayoutParams
            headerMapOverlayParams.topMargin = dpToPixels(context, 0f)
            view.findViewById<ConstraintLayout>(R.id.headerMapOverlay).layoutParams = headerMapOverlayParams


            var scheduleButtonParams = view.findViewById<Button>(R.id.scheduleButton).layoutParams as ConstraintLayout.LayoutParams
            scheduleButtonParams.marginEnd = dpToPixels(context, 45f)
            view.findViewById<Button>(R.id.scheduleButton).layoutParams = scheduleButtonParams
        }

        view.findViewById<TextView>(R.id.mapLabel).apply {
            text = mapTitle
        }

        // Color.parseColor throws IllegalArgumentException if the stored primary colour string is
        // not a valid colour.
        view.findViewById<ConstraintLayout>(R.id.headerMapOverlay).setBackgroundColor(Color.parseColor(primaryColor))

        view.findViewById<Button>(R.id.scheduleButton).setOnClickListener{
            var intent = Intent(context, BusTrackerRoutesActivity::class.java)
            // The routes screen receives the title under the "featureLabel" key.
            intent.putExtra("featureLabel", mapTitle)
            startActivity(intent)
        }

        view.findViewById<TextView>(R.id.closeMapOverlay).setOnClickListener {
            // After onDetach the listener is null, so a tap then does nothing.
            listener?.closeOverlay()
        }

        return view
    }

    /**
     * Fetches first, then waits, then checks the flag. For example, if onPause runs two seconds
     * into a wait, the loop wakes at five seconds, sees false and exits. If onResume runs before
     * the wake-up, the same job carries on, and no second loop is started.
     */
    suspend fun startLocationPolling() {
        do {
            getBusLocations()
            delay(5000)
        } while(polling)
    }

    fun getBusLocations() {
        // Each call launches its own coroutine and returns at once, so a slow response can finish
        // after a later one.
        GlobalScope.launch(Dispatchers.Main) {
            val apiResultHandler = ApiResultHandler()
            val busPins = apiResultHandler.safeApiCall({ apiService.getBusLocationsAsync().await() }, "Error getting institution lists")

            // A null or empty result leaves the existing markers and busLocations as they were.
            if(busPins != null && busPins.isNotEmpty()) {
                // clear removes every marker, so the map redraws exactly the pins from this
                // response.
                googleMap?.clear() // clears all the bus pin markers from the map
                busLocations.clear()

                busPins.forEach { busPin ->
                    busLocations.add(busPin)
                    val customMarker = BitmapDescriptorFactory.fromResource(R.drawable.bus)
                    googleMap?.addMarker(
                        MarkerOptions()
                            .position(LatLng(busPin.lat, busPin.lng))
                            .title(busPin.name)
                            .icon(customMarker)
                    )
                }
            }
        }
    }

    // Workflow for the map required to respond to lifecycle of activity

    override fun onResume() {
        super.onResume()
        mMapView?.onResume()
        // The flag is set before the check, so a loop that is still waiting keeps running instead
        // of being replaced.
        polling = true
        // A pause longer than one wait has ended the loop; once the map is there it starts again.
        if (googleMap != null && pollingJob?.isActive != true) {
            pollingJob = GlobalScope.launch(Dispatchers.Main) { startLocationPolling() }
        }
    }

    override fun onPause() {
        super.onPause()
        mMapView?.onPause()
        // The loop stops on its next check, at most one five-second wait later.
        polling = false
    }

    override fun onDestroy() {
        super.onDestroy()
        mMapView?.onDestroy()
        // Clearing the flag lets a loop that is still waiting exit instead of fetching again.
        polling = false
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Forwarded because MapView requires the host to pass on low-memory calls.
        mMapView?.onLowMemory()
    }

    /**
     * The host activity must implement this; onAttach rejects any other host.
     */
    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The colors are read here, before onCreateView, because the header and the slider use
        // them.
        var appColors = AppColors(context)
        primaryColor = appColors.getAppColorPrimary()
        emergencyColor = appColors.getAppColorEmergency()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Fails fast if the host activity cannot close the overlay.
            throw RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference stops the fragment from calling into an activity it is no longer
        // attached to.
        listener = null
    }

    companion object {

        private const val MAP_TITLE = "mapTitle"

        /**
         * Puts the title into the arguments Bundle, from which onCreate restores it, including
         * when the fragment is recreated.
         */
        @JvmStatic
        fun newInstance(mapTitle: String) =
            BusTrackerOverlayFragment()
                .apply {
                    arguments = Bundle().apply {
                        putString(MAP_TITLE, mapTitle)
                    }
                }
    }
}
