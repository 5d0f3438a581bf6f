/*
 * Shows the safety timer overlay: a header in the app colour, a list of the user's contacts
 * fetched from the API, an optional panic slider, and a button that starts timer setup with the
 * contacts the user ticked. The contacts list is shared by reference with the adapter, so
 * getSafetyContacts refills it in place and then notifies. The order of calls matters: onAttach
 * picks the colours and the host listener, onCreate builds the adapter with those colours and
 * starts the first fetch, and onCreateView wires the views. onResume fetches again only after a
 * first fetch has finished, for example when the user comes back from adding contacts.
 */
package com.melrorel.campusshield.featureOverlays

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import com.melrorel.campusshield.features.TimerSetupActivity
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.dpToPixels
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.helpers.lightenColorBy
import com.melrorel.campusshield.models.SafetyContact
import com.melrorel.campusshield.registration.SafetyContactsActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private const val TIMER_TITLE = "timerTitle"

/**
 * A simple [Fragment] subclass.
 * Use the [SafetyTimerOverlayFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SafetyTimerOverlayFragment : Fragment() {
    /**
     * Set only when a fetch finishes; until then onResume skips reloading, so the fetch started in
     * onCreate is not doubled by the first resume.
     */
    internal var hasInflated: Boolean = false

    private var listener: OnFragmentInteractionListener? = null

    private lateinit var recyclerView: RecyclerView
    internal lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var timerTitle = "Safety Timer"
    internal val apiService = MelroRelApiService.getMelroRelApi()

    private var primaryColor = APP_COLOR_PRIMARY
    private var emergencyColor = APP_COLOR_EMERGENCY

    /**
     * The adapter holds this same instance, so it must be changed in place (clear/add); assigning
     * a new list would leave the adapter showing the old one.
     */
    internal var safetyContacts: MutableList<SafetyContact> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Falls back to the default title when the key is absent.
            timerTitle = it.getString(TIMER_TITLE) ?: timerTitle
        }

        viewManager = LinearLayoutManager(context)
        // onAttach runs before onCreate, so primaryColor here is already the app colour.
        viewAdapter = SafetyTimerOverlayAdapter(safetyContacts, primaryColor)
        // Starts before any view exists; notifying an adapter that is not yet attached is
        // harmless, and the rows appear once onCreateView sets the adapter.
        getSafetyContacts()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_safety_timer_overlay, container, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.safetyTimerOverlayRecycler).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        view.findViewById<ConstraintLayout>(R.id.headerMapOverlay).setBackgroundColor(Color.parseColor(primaryColor))

        view.findViewById<TextView>(R.id.closeSafetyTimerOverlay).setTextColor(Color.parseColor(primaryColor))
        view.findViewById<TextView>(R.id.timerLabel).text = timerTitle
        view.findViewById<TextView>(R.id.safetyTimerDescription).setTextColor(Color.parseColor(primaryColor))
        view.findViewById<TextView>(R.id.safetyTimerDescription).text = getString(R.string.feature_description_safety_timer)

        val sharedPref = context?.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val store = Store()
        // An absent preference is passed on as an empty string; the deserializer decides what
        // settings that yields.
        val settings = store.deserializeInstitutionSettings(sharedPref?.getString(getString(R.string.institution_settings), ""))

        // With the slider shown, the header gets an 8 dp top margin below it; without it, the
        // margin is 0 and the close label turns white.
        if (settings.emergencySliderEnabled) {
            view.findViewById<FrameLayout>(R.id.emergencySlider).visibility = View.VISIBLE
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.emergencySlider, PanicSliderFragment.newInstance(false, emergencyColor, primaryColor))
            transaction.commit()

            view.findViewById<TextView>(R.id.closeSafetyTimerOverlay).setTextColor(Color.parseColor(primaryColor))

            val params = view.findViewById<ConstraintLayout>(R.id.headerMapOverlay).layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = dpToPixels(context, 8f)
            view.findViewById<ConstraintLayout>(R.id.headerMapOverlay).layoutParams = params
        } else {
            view.findViewById<FrameLayout>(R.id.emergencySlider).visibility = View.GONE
            view.findViewById<TextView>(R.id.closeSafetyTimerOverlay).setTextColor(Color.parseColor("#FFFFFF"))

            val params = view.findViewById<ConstraintLayout>(R.id.headerMapOverlay).layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = dpToPixels(context, 0f)
            view.findViewById<ConstraintLayout>(R.id.headerMapOverlay).layoutParams = params
        }

        view.findViewById<Button>(R.id.buttonToSafetyTimer).setBackgroundColor(Color.parseColor(primaryColor))
        view.findViewById<Button>(R.id.buttonToSafetyTimer).setTextColor(Color.WHITE)

        view.findViewById<Button>(R.id.addContacts).setOnClickListener { _ ->
            val intent = Intent(context, SafetyContactsActivity::class.java)
            startActivity(intent)
        }

        // Only contacts that are checked and have a non-null id are sent, in list order; for
        // example, checked ids 4 and 9 become "4,9". If nothing qualifies, the tap does nothing.
        view.findViewById<Button>(R.id.buttonToSafetyTimer).setOnClickListener { _ ->
            val contactIds = mutableListOf<String>()
            safetyContacts.forEach {contact ->
                val id = contact.id
                if (contact.hasBeenChecked && id != null) {
                    contactIds.add(id.toString())
                }
            }

            if (contactIds.size == 0) {
                return@setOnClickListener
            }

            val contactIdsString = contactIds.joinToString(",")
            val intent = Intent(context, TimerSetupActivity::class.java)
            intent.putExtra("contactIds", contactIdsString)
            intent.putExtra("timerTitle", timerTitle)
            startActivity(intent)
        }

        view.findViewById<TextView>(R.id.closeSafetyTimerOverlay).setOnClickListener {
            // listener is null after onDetach, so a late tap is a no-op.
            listener?.closeOverlay()
        }

        // The warning background is derived from the primary colour through lightenColorBy rather
        // than being a separate colour.
        view.findViewById<ConstraintLayout>(R.id.locationWarning).setBackgroundColor(lightenColorBy(Color.parseColor(primaryColor), 85f))

        view.findViewById<TextView>(R.id.locationWarningIcon).setTextColor(Color.parseColor(emergencyColor))

        // Permission is checked only when the view is built, so a grant made while this view is
        // alive takes effect only after the view is recreated.
        if (!isPermissionGranted(view.context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            view.findViewById<Button>(R.id.buttonToSafetyTimer).isEnabled = false
            view.findViewById<ConstraintLayout>(R.id.locationWarning).visibility = View.VISIBLE
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        if (!hasInflated) {
            return
        }

        getSafetyContacts()
    }

    private fun getSafetyContacts() {
        // Runs on the main dispatcher, so the list change and the adapter notification both happen
        // on the UI thread that RecyclerView requires.
        GlobalScope.launch(Dispatchers.Main) {
            val apiResultHandler = ApiResultHandler()

            val contacts = apiResultHandler.safeApiCall(
                {apiService.getContactListAsync().await()},
                "Error getting contacts"
            )
            // Cleared once the call returns, just before the adapter is told, so the rows shown
            // match the list while the call runs; the old rows are gone even if the call fails,
            // and checked states are lost on each reload because fresh objects come back.
            safetyContacts.clear()

            // A null or empty result leaves the list empty, but the adapter is still told to
            // redraw and hasInflated is still set, so later resumes keep retrying.
            if(contacts.isNullOrEmpty()) {
                hasInflated = true
                viewAdapter.notifyDataSetChanged()
                // no contacts returned
                return@launch
            } else {
                for (contact in contacts) {
                    safetyContacts.add(contact)
                }

                viewAdapter.notifyDataSetChanged()

                // Set after the notification, so resumes that arrive before the first fetch ends
                // do not start a second one.
                hasInflated = true
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val appColors = AppColors(context)
        primaryColor = appColors.appColorPrimary
        emergencyColor = appColors.appColorEmergency

        // The host must implement OnFragmentInteractionListener; any other host fails here at
        // attach time with a RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Implemented by the host to remove this overlay when the close label is tapped.
     */
    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    /**
     * The title goes into the arguments Bundle, which the framework keeps when it recreates the
     * fragment; onCreate reads it back from there.
     */
    companion object {
        @JvmStatic
        fun newInstance(timerTitle: String) =
            SafetyTimerOverlayFragment().apply {
                arguments = Bundle().apply {
                    putString(TIMER_TITLE, timerTitle)
                }
            }
    }
}
