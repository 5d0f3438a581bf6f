/*
 * Shows the stops of one bus route in a list. onCreate reads the label and route id from the
 * launching intent, styles the header, binds a BusStopAdapter to busStops and then calls getStops.
 * getStops fetches the route's stops on the main dispatcher, appends them to that same list and
 * tells the adapter to redraw. onResume loads the institution logo each time the screen returns,
 * and onDestroy cancels the pending fetch.
 */
package com.melrorel.campusshield.features

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.dataAdapters.BusStopAdapter
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.models.BusStop
import com.squareup.picasso.Picasso

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BusTrackerStopsActivity : AppCompatActivity() {

    private lateinit var recyclerView: androidx.recyclerview.widget.RecyclerView
    lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager


    /**
     * Null only when the intent has no extras; getInt yields 0 for a missing key, so in that case
     * getStops asks for route 0.
     */
    var routeId: Int? = null
    val apiService = MelroRelApiService.Factory.getMelroRelApi()
    private var featureLabel: String = "Bus Tracker"

    /**
     * getStops only appends to this list, so a second fetch would add its stops after the ones
     * already shown.
     */
    var busStops: MutableList<BusStop> = mutableListOf()
    // The stop request, cancelled when the screen is destroyed.
    private var stopsJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(com.melrorel.campusshield.R.layout.activity_bus_tracker_stops)

        intent.extras?.let {
            it.getString("featureLabel")?.let { featureLabel = it }
            routeId = it.getInt("routeId")
        }


        val appColors = AppColors(this)
        val appColorPrimary = appColors.getAppColorPrimary()

        viewManager = LinearLayoutManager(this)
        // The adapter is handed busStops, which stays empty until getStops fills it after the
        // request returns.
        viewAdapter = BusStopAdapter(busStops, featureLabel)

        val label = findViewById<TextView>(R.id.busTrackerLabel)
        label.text = featureLabel

        val appBarContent = findViewById<ConstraintLayout>(R.id.headerBusTracker)
        appBarContent.setBackgroundColor(Color.parseColor(appColorPrimary))


        // In right-to-left layouts the back control must point right, so its chevron glyph is
        // swapped.
        if (resources.getBoolean(R.bool.is_right_to_left)) {
            val toTracker = findViewById<TextView>(R.id.backToTracker)
            toTracker.text = getString(com.melrorel.campusshield.R.string.fa_chevron_right)
        }
        val toTracker = findViewById<TextView>(com.melrorel.campusshield.R.id.backToTracker)
        toTracker.setOnClickListener {
            finish()
        }

        recyclerView = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.busRouteRecycler).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        getStops()

    }

    private fun getStops() {
        stopsJob = GlobalScope.launch(Dispatchers.Main) {
            // With no route id the job ends without a request, and the list stays empty.
            if (routeId == null) return@launch
            // A null result from safeApiCall or an empty stop list leaves busStops and the adapter
            // as they were.
            ApiResultHandler().safeApiCall(
                    { apiService.getBusStopsAsync(routeId!!).await()},
                    "Error getting bus tracker routes"
            )?.let { routeStops ->

                if (routeStops.isNotEmpty()) {
                    routeStops.forEach {
                        busStops.add(it)
                    }
                    viewAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopsJob?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a logo URL saved while the screen was away is picked up; a
        // missing or blank URL leaves the header logo unchanged.
        getSharedPreferences(getString(com.melrorel.campusshield.R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString(getString(com.melrorel.campusshield.R.string.institution_logo_url), "")?.let {
                    if (it.isNotBlank()) {
                        Picasso.get().load(it).into(findViewById<ImageView>(com.melrorel.campusshield.R.id.headerLogo))
                    }
                }
    }
}
