/*
 * Shows an overlay that lists tip categories loaded from the API, under a header tinted with the
 * app's colors and an optional emergency slider. onAttach runs first and sets the colors and the
 * host listener. onCreate then reads the title argument, builds the adapter over the tipCategories
 * list and starts the fetch. onCreateView inflates the layout, lays out the header depending on
 * the institution settings and attaches the adapter. When the fetch finishes, it appends to that
 * same list and notifies the adapter. The close button calls the host's closeOverlay.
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
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.dpToPixels
import com.melrorel.campusshield.models.TipCategory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Bundle key written by newInstance and read back in onCreate.
 */
private const val TIP_TITLE = "tipTitle"

class TipOverlayFragment : Fragment() {

    private var listener: OnFragmentInteractionListener? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter : RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Used as the title when no argument is supplied.
     */
    private var tipTitle: String = "Submit Tip"
    val apiService = MelroRelApiService.melroRelApi
    var institutionId : Int? = null
    /**
     * These defaults are replaced in onAttach, which runs before onCreate, so the adapter gets the
     * attached colors.
     */
    private var primaryColor = APP_COLOR_PRIMARY
    private var emergencyColor = APP_COLOR_EMERGENCY
    /**
     * The adapter is given this exact list instance, and getTipCategories appends to it.
     */
    var tipCategories = mutableListOf<TipCategory>()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            tipTitle = it.getString(TIP_TITLE) ?: tipTitle
        }

        viewManager = LinearLayoutManager(context)
        // The adapter copies the current tipTitle and primaryColor values here, so later changes
        // to these fields do not reach it.
        viewAdapter = TipOverlayAdapter(tipCategories, tipTitle, primaryColor)

        val sharedPref = context?.getSharedPreferences(
                context?.getString(R.string.preference_file_key), Context.MODE_PRIVATE)


        // getInt falls back to 0 when the key is missing, so institutionId is null only when there
        // is no context.
        institutionId = sharedPref?.getInt(context?.getString(R.string.institution_id), 0)

        // The fetch starts before any view exists; notifying an adapter that is not yet attached
        // is harmless, and the rows render once onCreateView attaches it.
        getTipCategories()

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_tip_overlay, container, false)
        view.findViewById<ConstraintLayout>(R.id.headerTipOverlay).setBackgroundColor(Color.parseColor(primaryColor))
        view.findViewById<TextView>(R.id.tipLabel).text = tipTitle
        view.findViewById<TextView>(R.id.closeTipOverlay).setTextColor(Color.parseColor(primaryColor))

        val sharedPref = context?.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)


        // An empty string is passed when no settings were stored.
        val institutionSettingsString = sharedPref?.getString(getString(R.string.institution_settings), "")
        val institutionSettings = Store().deserializeInstitutionSettings(institutionSettingsString)

        // With the slider on, the slider fills the emergencySlider frame and the header gets an
        // 8dp top margin. With it off, the frame is hidden, the close text turns white and the
        // margin is 0.
        if (institutionSettings.emergencySliderEnabled) {
            view.findViewById<FrameLayout>(R.id.emergencySlider).visibility = View.VISIBLE
            // The child fragment manager ties the slider's lifecycle to this fragment.
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.emergencySlider, PanicSliderFragment.newInstance(false, emergencyColor, primaryColor))
            transaction.commit()

            view.findViewById<TextView>(R.id.closeTipOverlay).setTextColor(Color.parseColor(primaryColor))

            val layout = view.findViewById<ConstraintLayout>(R.id.headerTipOverlay)
                    .layoutParams as ConstraintLayout.LayoutParams

            // dpToPixels turns 8dp into pixels for the screen density, for example 16px at density
            // 2.0.
            layout.topMargin = dpToPixels(context, 8f)

            view.findViewById<ConstraintLayout>(R.id.headerTipOverlay).layoutParams = layout
        } else {
            view.findViewById<FrameLayout>(R.id.emergencySlider).visibility = View.GONE
            view.findViewById<TextView>(R.id.closeTipOverlay).setTextColor(Color.parseColor("#FFFFFF"))

            val layout = view.findViewById<ConstraintLayout>(R.id.headerTipOverlay)
                    .layoutParams as ConstraintLayout.LayoutParams

            layout.topMargin = dpToPixels(context, 0f)

            view.findViewById<ConstraintLayout>(R.id.headerTipOverlay).layoutParams = layout


        }

        view.findViewById<TextView>(R.id.submitTipDescription).setTextColor(Color.parseColor(primaryColor))


        // setHasFixedSize tells the RecyclerView that content changes never resize it, so
        // notifyDataSetChanged does not trigger a fresh layout pass for size.
        recyclerView = view.findViewById<RecyclerView>(R.id.tipOverlayRecycler).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        view.findViewById<TextView>(R.id.closeTipOverlay).setOnClickListener {
            listener?.closeOverlay()
        }

        return view
    }




    private fun getTipCategories() {
        // Runs on the main dispatcher, so the adapter update happens on the UI thread; await
        // suspends instead of blocking that thread.
        GlobalScope.launch(Dispatchers.Main) {
            // The local copy lets the null check smart-cast, which a mutable property would not
            // allow.
            val institutionId = institutionId

            if (institutionId != null) {
                // A null result from safeApiCall becomes an empty list.
                val categories = ApiResultHandler().safeApiCall(
                        call = { apiService.getTipCategoriesAsync().await()},
                        errorMessage = "Error getting institution lists")?: mutableListOf()

                // An empty result leaves the list untouched. Categories are appended rather than
                // replacing what is there; this runs once per onCreate.
                if (categories.size != 0) {
                    for (category in categories) {
                        tipCategories.add(category)
                    }

                    viewAdapter.notifyDataSetChanged()
                }
            }
        }
    }



    /**
     * Called before onCreate, which is why the colors set here reach the adapter.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        val appColors = AppColors(context)
        primaryColor = appColors.appColorPrimary
        emergencyColor = appColors.appColorEmergency

        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // A host that does not implement the interface makes attaching fail at once.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the close click does nothing once the fragment is detached.
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    companion object {
        /**
         * Putting the title in arguments means onCreate can read it again after the fragment is
         * recreated.
         */
        @JvmStatic
        fun newInstance(tipTitle: String) =
                TipOverlayFragment().apply {
                    arguments = Bundle().apply {
                        putString(TIP_TITLE, tipTitle)
                    }
                }
    }
}
