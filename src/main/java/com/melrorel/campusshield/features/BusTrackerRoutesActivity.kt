/*
 * Shows a scrollable list of bus routes under a header painted in the app's primary color and
 * titled with a feature label from the launching intent. onCreate wires the RecyclerView to a
 * BusRouteAdapter that holds the busRoutes list itself. getRoutes then fetches routes on the main
 * dispatcher, appends them to that same list and notifies the adapter. This means the list must
 * exist before the adapter is built and should only be changed on the main thread. onResume
 * reloads the institution logo into the header each time the screen becomes visible.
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
import com.melrorel.campusshield.dataAdapters.BusRouteAdapter
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.models.BusRoute
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BusTrackerRoutesActivity : AppCompatActivity() {
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    val apiService = MelroRelApiService.Factory.getMelroRelApi()
    private var featureLabel = "Bus Tracker"

    /**
     * The adapter receives this exact list instance, so routes appended here show up after
     * notifyDataSetChanged; assigning a new list to this field would leave the adapter showing the
     * old one.
     */
    private var busRoutes: MutableList<BusRoute> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bus_tracker_routes)

        // A missing or null "featureLabel" extra keeps the default, so the header reads "Bus
        // Tracker".
        intent.extras?.let { bundle ->
            featureLabel = bundle.getString("featureLabel") ?: featureLabel
        }

        val helper = AppColors(this)
        val primaryColor = helper.appColorPrimary
        
        viewManager = LinearLayoutManager(this)
        // Built before getRoutes runs, so the list starts empty and fills in when the response
        // arrives.
        viewAdapter = BusRouteAdapter(busRoutes, featureLabel)
        
        val busTrackerLabel = findViewById<TextView>(R.id.busTrackerLabel)
        busTrackerLabel.text = featureLabel

        val headerBusTracker = findViewById<ConstraintLayout>(R.id.headerBusTracker)
        // Color.parseColor throws IllegalArgumentException if primaryColor is not a color string
        // it recognizes, such as "#RRGGBB".
        headerBusTracker.setBackgroundColor(Color.parseColor(primaryColor))
        
        // In right-to-left layouts the back glyph is swapped to a right-pointing chevron to match
        // the reading direction.
        if (resources.getBoolean(R.bool.is_right_to_left)) {
            val backToTracker = findViewById<TextView>(R.id.backToTracker)
            backToTracker.text = getString(R.string.fa_chevron_right)
        }
        
        val backToDashboard = findViewById<TextView>(R.id.backToTracker)
        backToDashboard.setOnClickListener { finish() }
        
        recyclerView = findViewById<RecyclerView>(R.id.busRouteRecycler).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
        getRoutes()
    }

    private fun getRoutes() {
        // Running on Dispatchers.Main lets the results go straight into busRoutes and the adapter
        // without switching threads, while await suspends instead of blocking the UI.
        GlobalScope.launch(Dispatchers.Main) {
            val result = ApiResultHandler().safeApiCall(
                { apiService.getBusRoutesAsync().await() }, 
                "Error getting bus tracker routes"
            )
            // A null or empty result leaves the list and the adapter untouched, so the screen
            // simply stays empty.
            if (result != null) {
                if (result.isNotEmpty()) {
                    for (item in result) {
                        busRoutes.add(item)
                    }
                    // Routes are appended after any entries already in the list rather than
                    // replacing them.
                    viewAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val sharedPref = getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        // A missing key yields the "" default, which the blank check below treats as no logo, so
        // nothing is loaded.
        val institutionLogoUrl = sharedPref?.getString(getString(R.string.institution_logo_url), "")
        if (!institutionLogoUrl.isNullOrBlank()) {
            Picasso.get().load(institutionLogoUrl).into(findViewById<ImageView>(R.id.headerLogo))
        }
    }

}
