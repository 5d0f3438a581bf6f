/*
 * Shows a map overlay with safety pins from the API, a header with the given title and a close
 * button, and optionally a panic slider above the header. newInstance stores the title in the
 * arguments, which onCreate reads. onAttach sets the colours and the location client and requires
 * the host to implement the listener, all before onCreateView uses them. When the map is ready,
 * onCreateView moves the camera to the last known location and starts getSafetyPins, which adds
 * one marker per pin once its icon bitmap is ready. The lifecycle overrides pass each event on to
 * the MapView.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.melrorel.campusshield.PATH_TO_MAP_ICONS
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.dpToPixels
import com.melrorel.campusshield.models.SafetyMapPin
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Bundle key that newInstance writes and onCreate reads.
 */
private const val MAP_TITLE = "mapTitle"

class SafetyMapOverlayFragment : Fragment() {

    private var mMap: GoogleMap? = null
    /**
     * Set only in the getMapAsync callback, and every use goes through ?., so calls made before
     * the map is ready do nothing.
     */
    var googleMap: GoogleMap? = null
    var mMapView: MapView? = null
    private var listener: OnFragmentInteractionListener? = null
    private var mapTitle: String? = "Safety Map"
    val apiService = MelroRelApiService.melroRelApi
    /**
     * Every pin received is appended here in arrival order, whether or not its marker is ever
     * drawn.
     */
    var safetyPins: MutableList<SafetyMapPin> = mutableListOf()
    // Picasso holds a Target only weakly, so each icon's target is kept here until it loads.
    private val markerTargets = mutableListOf<Target>()
    /**
     * These defaults are replaced in onAttach and later go through Color.parseColor, so they must
     * be colour strings such as "#RRGGBB".
     */
    private var primaryColor = APP_COLOR_PRIMARY
    private var emergencyColor = APP_COLOR_EMERGENCY
    /**
     * Assigned in onAttach, which the fragment lifecycle runs before onCreateView and its map
     * callback read it.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key keeps the "Safety Map" default.
            mapTitle = it.getString(MAP_TITLE) ?: mapTitle
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_safety_map_overlay, container, false)
        mMapView = v.findViewById<View>(R.id.mapView) as MapView

        // A MapView needs its lifecycle events passed on by hand. It is resumed here at once so
        // the map draws, and the onResume override resumes it again later.
        mMapView?.onCreate(savedInstanceState)

        mMapView?.onResume()

        // An exception from initialize is printed and skipped. activity!! throws if the fragment
        // is not attached.
        try {
            MapsInitializer.initialize(activity!!.applicationContext)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        mMapView?.getMapAsync { mMap ->
            googleMap = mMap

            // For showing a move to my location button
            googleMap?.isMyLocationEnabled = true
            // lastLocation is null when no fix is cached, and then the camera keeps its default
            // position.
            fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                val lat = location?.latitude
                val lng = location?.longitude
                if(lat != null && lng != null){
                    val lastPosition = LatLng(lat, lng)
                    val cameraPosition = CameraPosition.Builder().target(lastPosition).zoom(12f).build()
                    googleMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                }
            }

            // Pins are requested only after the map exists, so the marker callbacks find googleMap
            // set.
            getSafetyPins()
        }
        val preferences: SharedPreferences? = context?.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        // With no stored settings the default "" is deserialized, and a null preferences object
        // passes null.
        val settings = Store().deserializeInstitutionSettings(
            preferences?.getString(getString(R.string.institution_settings), "")
        )
        // With the slider shown, the header moves down 8dp and the close label takes the primary
        // colour. Without it, the slot is GONE and takes no space, the margin is 0 and the label
        // is white.
        if(settings.emergencySliderEnabled){
            v.findViewById<FrameLayout>(R.id.emergencySlider).visibility = View.VISIBLE
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.emergencySlider, PanicSliderFragment.newInstance(false, emergencyColor, primaryColor))
            transaction.commit()
            v.findViewById<TextView>(R.id.closeMapOverlay).setTextColor(Color.parseColor(primaryColor))
            val constraint = v.findViewById<ConstraintLayout>(R.id.headerMapOverlay)
            val params = constraint.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = dpToPixels(context, 8f)
            constraint.layoutParams = params
        }else{
            v.findViewById<FrameLayout>(R.id.emergencySlider).visibility = View.GONE
            v.findViewById<TextView>(R.id.closeMapOverlay).setTextColor(Color.parseColor("#FFFFFF"))
            val constraint = v.findViewById<ConstraintLayout>(R.id.headerMapOverlay)
            val params = constraint.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = dpToPixels(context, 0f)
            constraint.layoutParams = params
        }
        v.findViewById<TextView>(R.id.mapLabel).text = mapTitle
        v.findViewById<ConstraintLayout>(R.id.headerMapOverlay).setBackgroundColor(Color.parseColor(primaryColor))
        // After onDetach the listener is null, so a tap then does nothing.
        v.findViewById<TextView>(R.id.closeMapOverlay).setOnClickListener {
            listener?.closeOverlay()
        }

        return v
    }

    /**
     * Runs on the main dispatcher in GlobalScope, so it is not cancelled with the fragment. A null
     * result from safeApiCall and an empty list both add nothing.
     */
    fun getSafetyPins(){
        GlobalScope.launch(Dispatchers.Main){
            val apiResultHandler = ApiResultHandler()
            val pins = apiResultHandler.safeApiCall(
                { apiService.getSafetyMapPinsAsync().await() },
                "Error getting institution lists"
            )
            if (pins != null) {
                if(pins.isNotEmpty()){
                    for(pin in pins){
                        safetyPins.add(pin)
                        // The marker is built in the bitmap callback, so it appears only after its
                        // icon has loaded. The title and snippet come from the pin's title and
                        // description.
                        val target: Target = object : Target {
                            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                val markerPoint = LatLng(pin.lat , pin.lng)
                                googleMap?.addMarker(
                                    MarkerOptions()
                                        .position(markerPoint)
                                        .title(pin.title)
                                        .snippet(pin.description)
                                        .apply{
                                            // For a pin with no marker name the bitmap is null and
                                            // no icon is set, so the map draws its default pin.
                                            if(pin.marker != ""){
                                                icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                            }
                                        }
                                )
                            }
                            // A failed load adds no marker, although the pin stays in safetyPins.
                            override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {}
                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                        }
                        val url = PATH_TO_MAP_ICONS + pin.marker
                        // Icons are scaled to 75x75 pixels before becoming marker bitmaps. A pin
                        // with no marker name has no icon to load and gets the default pin at once.
                        if (pin.marker == "") {
                            target.onBitmapLoaded(null, null)
                        } else {
                            markerTargets.add(target)
                            Picasso.get().load(url).resize(75,75).into(target)
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mMapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mMapView?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mMapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    /**
     * Colours and the location client are set before any view is made. A host that does not
     * implement the listener makes attach fail with a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val color = AppColors(context)
        primaryColor = color.getAppColorPrimary()
        emergencyColor = color.getAppColorEmergency()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The host implements this so the close label can ask it to dismiss the overlay.
     */
    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    companion object {
        /**
         * Passing the title through the arguments lets onCreate read it again when the fragment is
         * recreated.
         */
        @JvmStatic
        fun newInstance(mapTitle: String) =
            SafetyMapOverlayFragment().apply {
                arguments = Bundle().apply {
                    putString(MAP_TITLE, mapTitle)
                }
            }
    }
}
