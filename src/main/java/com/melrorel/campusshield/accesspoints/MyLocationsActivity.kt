/*
 * Lists the user's points of interest fetched from the API, deletes one on a left swipe and opens
 * APLocationsActivity to add one. onCreate both starts and binds LocationService, and onDestroy
 * unbinds and stops it, so the service lives as long as this activity. addLocation reads the
 * service's last position and address through that binding and leaves them out when the binding
 * has not connected yet. getLocations fills the same list object the adapter was built with, so
 * appending to it and notifying the adapter is enough to show the rows.
 */
package com.melrorel.campusshield.accesspoints

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.dataAdapters.LocationsListAdapter
import com.melrorel.campusshield.dataAdapters.SwipeToDeleteCallback
import com.melrorel.campusshield.helpers.Base
import com.melrorel.campusshield.helpers.Wifi
import com.melrorel.campusshield.models.Address
import com.melrorel.campusshield.models.PointOfInterest
import com.melrorel.campusshield.services.LocationService
import com.squareup.moshi.Moshi
import com.squareup.picasso.Picasso

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The user's points of interest: lists them, deletes one on a swipe, and opens the
 * APLocationsActivity form prefilled from LocationService to add one.
 */
class MyLocationsActivity : Base() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: LocationsListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * The same instance is handed to LocationsListAdapter, so rows added here appear in the
     * adapter.
     */
    private var locationsList: MutableList<PointOfInterest> = ArrayList()
    /**
     * Also passed to the adapter.
     */
    val apiService = MelroRelApiService.getMelroRelApi()

    private var locationService: LocationService? = null
    /**
     * True only between onServiceConnected and onServiceDisconnected; onDestroy unbinds only while
     * it is true.
     */
    private var mBound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_locations)

        // primaryColor comes from Base; Color.parseColor throws IllegalArgumentException on a
        // string it can't read.
        val colorPrimary = Color.parseColor(primaryColor)
        findViewById<ConstraintLayout>(R.id.headerMyLocations).setBackgroundColor(colorPrimary)
        findViewById<TextView>(R.id.myLocationsLabel).text = getString(R.string.ap_title_plural)
        findViewById<Button>(R.id.addLocation).setBackgroundColor(colorPrimary)

        // A null or blank headerUrl leaves the logo view as it is.
        headerUrl?.let {
            if (it.isNotBlank()) {
                Picasso.get().load(it).into(findViewById<ImageView>(R.id.headerLogo))
            }
        }

        findViewById<TextView>(R.id.exit).setOnClickListener { finish() }

        viewManager = LinearLayoutManager(this)
        viewAdapter = LocationsListAdapter(locationsList, apiService)
        recyclerView = findViewById<RecyclerView>(R.id.locationsRecycler).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        // A row swiped to the left is deleted through LocationsListAdapter.deleteItem
        ItemTouchHelper(SwipeToDeleteCallback(viewAdapter, this)).attachToRecyclerView(recyclerView)

        findViewById<Button>(R.id.addLocation).setOnClickListener { chooseLocationType() }

        // Started as well as bound: LocationService sets up its location client in onStartCommand
        val intent = Intent(this, LocationService::class.java)
        startService(intent)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)

        getLocations()
    }

    private fun getLocations() {
        // Runs on the main thread, so the list and adapter change on the UI thread. GlobalScope is
        // not tied to this activity, so a late result is still added after it finishes.
        GlobalScope.launch(Dispatchers.Main) {
            val result = ApiResultHandler().safeApiCall(
                call = { apiService.getUserPointsOfInterestAsync().await() },
                errorMessage = "Error getting points of interest"
            )
            // With a null result the list stays empty.
            result?.let {
                // addAll appends; getLocations runs only from onCreate, so rows are not loaded
                // twice.
                locationsList.addAll(it)
                viewAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The type decides the hints APLocationsActivity shows; the labels follow R.array.my_locations_types.
     */
    private fun chooseLocationType() {
        // These must stay in the order of R.array.my_locations_types, because the tapped index
        // picks from both; for example, the second label sends "business".
        val types = arrayOf("residence", "business", "other")
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.my_locations_choose_type))
            .setItems(resources.getStringArray(R.array.my_locations_types)) { _, which ->
                addLocation(types[which])
            }
            .show()
    }

    /**
     * Opens the form with the current Wi-Fi bssid and the service's last position and address.
     */
    private fun addLocation(type: String) {
        val intent = Intent(this, APLocationsActivity::class.java)
        // null when WifiManager has no connection info.
        intent.putExtra("bssid", Wifi(this).getBssid())
        intent.putExtra("type", type)
        // null until onServiceConnected runs; the form then gets no coordinates and no address.
        locationService?.let { service ->
            intent.putExtra("latitude", service.lastKnownLat)
            intent.putExtra("longitude", service.lastKnownLng)
            service.address?.let {
                // The Address goes as a JSON string extra built by Moshi.
                intent.putExtra("jsonAddress", Moshi.Builder().build().adapter(Address::class.java).toJson(it))
            }
        }
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mBound) {
            unbindService(connection)
            mBound = false
        }
        // A started service keeps running after it is unbound, so it is also stopped explicitly.
        stopService(Intent(this, LocationService::class.java))
    }

    private val connection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast holds only for LocationService's own LocalBinder in this process.
            val binder = service as LocationService.LocalBinder
            locationService = binder.getService()
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mBound = false
            // Cleared so that addLocation stops reading a service that is gone.
            locationService = null
        }
    }
}
