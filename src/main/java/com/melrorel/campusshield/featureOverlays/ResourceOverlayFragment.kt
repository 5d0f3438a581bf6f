/*
 * Shows a titled overlay listing safety resources fetched from the API, grouped under category
 * header rows, with an optional panic slider above it. onAttach runs first and replaces the
 * default colors with AppColors values. onCreate then reads the title argument, builds the adapter
 * over the shared resourceModel list and starts the request. onCreateView styles the header from
 * stored institution settings and attaches the RecyclerView. The coroutine appends rows to that
 * same list and notifies the adapter, and the close label reports back through the host's
 * listener.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.dataAdapters.ResourceListAdapter
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.dpToPixels
import com.melrorel.campusshield.models.Resource
import com.melrorel.campusshield.models.ResourceModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Bundle key that newInstance writes and onCreate reads back.
 */
private const val RESOURCE_TITLE = "resourceTitle"


class ResourceOverlayFragment : Fragment() {
    /**
     * The hosting context must implement this, or onAttach throws.
     */
    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    private var listener: OnFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Kept when there are no arguments or the stored title is null.
     */
    private var resourceTitle: String = "Safety Resources"
    private val apiService = MelroRelApiService.getMelroRelApi()
    /**
     * Defaults that onAttach overwrites with AppColors values before onCreate and onCreateView
     * read them.
     */
    private var primaryColor = APP_COLOR_PRIMARY
    private var emergencyColor = APP_COLOR_EMERGENCY
    /**
     * The same list instance is given to ResourceListAdapter and filled in place by
     * getResourceLists, so reassigning it would disconnect the adapter.
     */
    private var resourceModel = mutableListOf<ResourceModel>()
    /**
     * The list request. It is cancelled when the fragment is destroyed, so a late reply touches no
     * detached fragment.
     */
    private var resourceJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            resourceTitle = it.getString(RESOURCE_TITLE) ?: resourceTitle
        }

        this.viewManager = LinearLayoutManager(this.context)
        // onAttach has already run, so primaryColor here is the AppColors value, not the constant.
        viewAdapter = ResourceListAdapter(resourceModel, primaryColor)

        // The request can finish before the view exists, because rows only go into resourceModel
        // and the RecyclerView reads them once it is attached.
        getResourceLists()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view =  inflater.inflate(R.layout.fragment_resource_overlay, container, false)

        val header = view.findViewById<ConstraintLayout>(R.id.headerResourceOverlay)
        header.setBackgroundColor(Color.parseColor(this.primaryColor))

        val resourceLabel = view.findViewById<TextView>(R.id.resourceLabel)
        resourceLabel.text = resourceTitle

        // A null context gives null preferences, so null is passed on; a missing key yields the
        // empty-string default.
        val sharedPreferences = this.context?.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val activeInstitutionSettings = Store()
            .deserializeInstitutionSettings(
                sharedPreferences?.getString(getString(R.string.institution_settings), "")
            )

        // The comparison with true makes a null flag count as disabled.
        if (activeInstitutionSettings.emergencySliderEnabled == true) {
            val emergencySlider = view.findViewById<FrameLayout>(R.id.emergencySlider)
            emergencySlider.visibility = View.VISIBLE
            // childFragmentManager ties the slider's lifecycle to this fragment.
            val sliderTransaction = childFragmentManager.beginTransaction()
            sliderTransaction.replace(R.id.emergencySlider, PanicSliderFragment.newInstance(false, emergencyColor, primaryColor))
            sliderTransaction.commit()

            val close = view.findViewById<TextView>(R.id.closeResourceOverlay)
            // With the slider shown, the close label uses the primary color and the header gets an
            // 8 dp top margin.
            close.setTextColor(Color.parseColor(primaryColor))

            val params = view.findViewById<ConstraintLayout>(R.id.headerResourceOverlay).layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = dpToPixels(this.context, 8.0f)
            view.findViewById<ConstraintLayout>(R.id.headerResourceOverlay).layoutParams = params
        } else {
            val emergencySlider = view.findViewById<FrameLayout>(R.id.emergencySlider)
            emergencySlider.visibility = View.GONE

            val close = view.findViewById<TextView>(R.id.closeResourceOverlay)
            // Without the slider, the label is white, drawn above its siblings, and the header
            // margin is 0 dp.
            close.setTextColor(Color.parseColor("#FFFFFF"))
            close.bringToFront()

            val params = view.findViewById<ConstraintLayout>(R.id.headerResourceOverlay).layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = dpToPixels(this.context, 0.0f)
            view.findViewById<ConstraintLayout>(R.id.headerResourceOverlay).layoutParams = params
        }

        val textView = view.findViewById<TextView>(R.id.closeResourceOverlay)
        textView.setOnClickListener {
                listener?.closeOverlay()
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView = view.findViewById<RecyclerView>(R.id.resourceRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }


        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val appColors = AppColors(context)
        this.primaryColor = appColors.getAppColorPrimary()
        this.emergencyColor = appColors.getAppColorEmergency()

        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Fails immediately when the host cannot receive closeOverlay.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        resourceJob?.cancel()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so a late tap on the close label does nothing once detached.
        listener = null
    }


    companion object {
        @JvmStatic
        fun newInstance(resourceTitle: String) =
            ResourceOverlayFragment().apply {
                // The title travels in the arguments Bundle rather than a constructor parameter.
                arguments = Bundle().apply {
                    putString(RESOURCE_TITLE, resourceTitle)
                }
            }
    }

    private fun getResourceLists() {
        // Runs on the main dispatcher, so resourceModel is changed and the adapter notified on the
        // UI thread.
        resourceJob = GlobalScope.launch(Dispatchers.Main) {
            var categoryList = mutableListOf<String>()
            val apiResultsHandler = ApiResultHandler()
            val body = apiResultsHandler.safeApiCall(
                {apiService.getResourceListAsync().await()},
                "Error getting institution lists"
            )

            // Sorting by category, then title, keeps each category's resources together; compareBy
            // orders a null category before named ones. Example: [Housing/b, null/a, Health/c]
            // becomes null/a, Health/c, Housing/b.
            val sorted = body?.sortedWith(compareBy({it.categoryName}, {it.title}))

            // A null or empty reply leaves the list unchanged.
            if (sorted != null && sorted.count() != 0) {
                // A header row is added the first time each category appears, followed by its resources
                for (resource: Resource in sorted) {
                    val category = resource.categoryName ?: getString(R.string.general_resources)
                    // Type 0 is a header row with no resource; type 1 below is an item row
                    // carrying the resource.
                    var newCategory = ResourceModel(
                        category,
                        null,
                        0
                    )
                    // categoryList records the names already headed. Example: A/x, A/y, B/z gives
                    // header A, x, y, header B, z.
                    if (!categoryList.contains(newCategory.categoryName)) {
                        categoryList.add(resource.categoryName ?: getString(R.string.general_resources))
                        resourceModel.add(newCategory)
                        viewAdapter.notifyItemInserted(0)
                    }

                    newCategory = ResourceModel(
                        resource.categoryName ?: getString(R.string.general_resources),
                        resource,
                        1
                    )
                    resourceModel.add(newCategory)
                }
                // Refreshes all rows once the loop has appended every header and item.
                viewAdapter.notifyDataSetChanged()
            }
        }

    }
}
