package com.melrorel.campusshield.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.App
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.darkenColorBy
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.helpers.hasSecurePin
import com.melrorel.campusshield.helpers.lightenColorBy
import com.melrorel.campusshield.helpers.withTransparency
import com.melrorel.campusshield.models.InstitutionFeatures
import com.melrorel.campusshield.models.InstitutionSettings
import com.melrorel.campusshield.models.RequestAppParams
import com.melrorel.campusshield.registration.RegistrationActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class HomeFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView

    private lateinit var featureViewAdapter: RecyclerView.Adapter<*>
    private lateinit var featureViewManager: GridLayoutManager

    private lateinit var actionRecyclerView: RecyclerView
    private lateinit var actionViewAdapter: UserActionAdapter
    private lateinit var actionViewManager: LinearLayoutManager
    var hasUserSetLocations = false

    private var mobileAuthToken: String? = null
    private var primaryColor: String = APP_COLOR_PRIMARY
    private var emergencyColor: String = APP_COLOR_EMERGENCY
    val apiService = MelroRelApiService.getMelroRelApi()

    private var featureList: MutableList<InstitutionFeatures> = mutableListOf()
    private var actionList: MutableList<UserAction> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.tag("Main")

        featureViewManager = GridLayoutManager(context, 2)

        featureViewAdapter = InstitutionFeatureAdapter(featureList, primaryColor)

        actionViewManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        actionViewAdapter = UserActionAdapter(actionList, primaryColor)
    }

    /**
     * Runs after onAttach, so primaryColor already holds the app color from AppColors rather than
     * the field default.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        //Fill this in as it would be with the settings color..
        //Do an offset for the bg colors.
        if (context != null) {
            // The screen background is a grey offset from the primary color, not the primary color
            // itself.
            view.findViewById<ConstraintLayout>(R.id.homeBackground)
                .setBackgroundColor(getOffsetGrey(Color.parseColor(primaryColor)))
            view.findViewById<ConstraintLayout>(R.id.actionNavBar)
                .setBackgroundColor(Color.parseColor(primaryColor))
            view.findViewById<TextView>(R.id.chevronLeft)
                .setTextColor(Color.WHITE)
            view.findViewById<TextView>(R.id.chevronRight)
                .setTextColor(Color.WHITE)

            // The left chevron's fade goes from the primary color lightened by 15, fully opaque,
            // to fully transparent. This lets the list scroll under it and fade out.
            val toRight = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    withTransparency(lightenColorBy(Color.parseColor(primaryColor), 15.0f), 255),
                    withTransparency(Color.parseColor(primaryColor), 0)
                )
            )

            // This mirrors the left fade. It starts transparent and ends at the primary color
            // darkened by 8, fully opaque, at the right edge.
            val toLeft = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    withTransparency(Color.parseColor(primaryColor), 0),
                    withTransparency(darkenColorBy(Color.parseColor(primaryColor), 8.0f), 255)
                )
            )

            // The nav bar uses the same two end colors as the chevron fades. Its edges then match
            // the opaque ends of the chevron containers.
            val solidBlock = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    lightenColorBy(Color.parseColor(primaryColor), 15.0f),
                    darkenColorBy(Color.parseColor(primaryColor), 8.0f)
                )
            )

            toRight.cornerRadius = 0f
            toLeft.cornerRadius = 0f
            solidBlock.cornerRadius = 0f
            view.findViewById<ConstraintLayout>(R.id.chevronLeftContainer)
                .background = toRight
            view.findViewById<ConstraintLayout>(R.id.chevronRightContainer)
                .background = toLeft
            view.findViewById<ConstraintLayout>(R.id.actionNavBar)
                .background = solidBlock
            // The chevron containers are raised above the action list so their fades draw over the
            // scrolled items.
            view.findViewById<ConstraintLayout>(R.id.chevronLeftContainer).bringToFront()
            view.findViewById<ConstraintLayout>(R.id.chevronRightContainer).bringToFront()
        }

        view.findViewById<Button>(R.id.buttonVerifyAccount).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, RegistrationActivity::class.java)
                // The flag tells RegistrationActivity to run account verification.
                intent.putExtra("isAccountVerification", true)
                startActivity(intent)
            }
        })

        view.findViewById<RecyclerView>(R.id.featureRecycler).apply {
            // Use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // Use a grid layout manager
            layoutManager = featureViewManager

            // Specify an viewAdapter
            adapter = featureViewAdapter

        }.also {
            recyclerView = it
        }

        view.findViewById<RecyclerView>(R.id.actionRecycler).apply {
            // Use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // Use a linear layout manager. Its cells are measured anew on every layout: an early
            // pass measures the row at no height, which the measurement cache would keep.
            layoutManager = actionViewManager.apply { isMeasurementCacheEnabled = false }

            // Specify an viewAdapter
            adapter = actionViewAdapter


        }.also {
            actionRecyclerView = it
        }

        // Each chevron is shown once scrolling starts in a direction. It is hidden again when the
        // matching end item is fully visible.
        actionRecyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                //This is going to make the fade flicker all over the place, watch out for performance issues.
                if (dx > 0) {
                    //Scrolling right
                    if (actionViewManager.canScrollHorizontally())
                        requireView().findViewById<ConstraintLayout>(R.id.chevronLeftContainer).visibility = View.VISIBLE
                } else {
                    if (actionViewManager.canScrollHorizontally())
                        requireView().findViewById<ConstraintLayout>(R.id.chevronRightContainer).visibility = View.VISIBLE
                }

                // Item 0 fully visible means nothing lies to the left, so the left chevron goes
                // away.
                if (actionViewManager.findFirstCompletelyVisibleItemPosition() == 0
                ) {
                    requireView().findViewById<ConstraintLayout>(R.id.chevronLeftContainer).visibility = View.GONE
                }

                // With an empty list, size - 1 is -1. That equals RecyclerView.NO_POSITION, which
                // findLastCompletelyVisibleItemPosition returns when no item is fully visible, so
                // the right chevron is hidden.
                if (actionViewManager.findLastCompletelyVisibleItemPosition() == actionList.size - 1) {
                    requireView().findViewById<ConstraintLayout>(R.id.chevronRightContainer).visibility = View.GONE
                }

            }
        })

        // The action row is built on every view creation, whether or not the account is verified.
        populateTopNavBar()
        
        //Now, once the view is inflated, we need to handle the mobile authentication token.
        if (mobileAuthToken.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.textVerifiyAccount).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.buttonVerifyAccount).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.buttonVerifyAccount).setBackgroundColor(Color.parseColor(primaryColor))
            view.findViewById<Button>(R.id.buttonVerifyAccount).setTextColor(Color.WHITE)
        } else {
            //We'll ping the API again.
            view.findViewById<TextView>(R.id.textVerifiyAccount).visibility = View.GONE
            view.findViewById<Button>(R.id.buttonVerifyAccount).visibility = View.GONE
            checkInstitutionFeatures()
        }

        return view

    }

    //In here we can pull the data out of the shared prefs to put us on track with what to display in the UI
    internal fun populateTiles() {

        // Empty strings are passed to Store when nothing is saved yet, or when the context is
        // gone.
        val sp = context?.getSharedPreferences(context?.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val featuresRaw = sp?.getString(getString(R.string.institution_features),"")
        val features: List<InstitutionFeatures> = Store().deserializeInstitutionFeatures(featuresRaw)

        val settingsRaw = sp?.getString(getString(R.string.institution_settings),"")
        val settings: InstitutionSettings = Store().deserializeInstitutionSettings(settingsRaw)

        Timber.d("$features")

        // The adapter was given this same list instance in onCreate. So the list is cleared and
        // refilled in place, then the adapter is notified.
        featureList.clear()

        for (feature: InstitutionFeatures in features) {

            // Each tile takes the institution-wide inverted color style from settings.
            feature.invertedTileColor = settings.colorStyleInverted

            //This prevents the viewing of the health tab
            if (feature.feature != "health") {
                featureList.add(feature)
                if (feature.feature == "assessment") {

                    //Save the assessment title so it can be used in other places.
                    if (sp != null) {
                        val editor = sp.edit()
                        // The assessment label is stored under its own key so that other screens
                        // can show the same title.
                        editor.putString(getString(R.string.assessment_feature_name), feature.label)
                        editor.apply()
                    }
                }
            }
        }


        featureViewAdapter.notifyDataSetChanged()

    }

    private fun populateTopNavBar() {
        // The fragment keeps its list when its view is built again, so the actions start afresh.
        actionList.clear()

        //This is kinda hard coded, the enabled lists of each thing need to be moved to the feature object or something...
        val sp = context?.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val settingsRaw = sp?.getString(getString(R.string.institution_settings),"")
        // Each preference defaults to false or "" when absent or when there is no context.
        val hasBadge = sp?.getBoolean(getString(R.string.assessment_has_badge), false)?: false
        val requiresTemp = sp?.getBoolean(getString(R.string.assessment_requires_temperature), false)?: false
        val declaredTempPassed = sp?.getBoolean(getString(R.string.assessment_temperature_check_passed), false)?: false
        val privacyLevel: String = sp?.getString(getString(R.string.assessment_privacy_level), "")?: ""

        val settings: InstitutionSettings = Store().deserializeInstitutionSettings(settingsRaw)

        // Settings come from the cached JSON only. This row does not wait for the network refresh.
        val hasEmergencySliderEnabled = settings.emergencySliderEnabled

        //If the person fails the temperature test and the institution requires it, we don't display the badge.

        //Ask the API whether the user has set any points of interest.
        GlobalScope.launch(Dispatchers.Main) {
            // Request points of interest status from API
            val handler = ApiResultHandler()
            // The result only sets hasUserSetLocations on the adapter. It does not add or remove
            // items, and no notify is called here.
            val response = handler.safeApiCall(
                { apiService.doesUserHavePointsOfInterestAsync().await() },
                "Error Gathering Institution Features"
            )

            Timber.d("Result of 'Does User Have Points of Interest?' $response")

            if (response != null) {
                when {
                    // Only an exact, successful "True" message sets the flag. Null, failure,
                    // "False" or any other text clears it.
                    response.success && response.message != null -> {
                        when (response.message) {
                            "True" -> {
                                actionViewAdapter.hasUserSetLocations = true
                            }
                            "False" -> {
                                actionViewAdapter.hasUserSetLocations = false
                            }
                            else -> {
                                actionViewAdapter.hasUserSetLocations = false
                            }
                        }

                    }
                    else -> {
                        actionViewAdapter.hasUserSetLocations = false
                    }
                }
            } else {
                actionViewAdapter.hasUserSetLocations = false
            }

        }

        // The badge shows when the user has one and the temperature rule allows it. The rule is
        // met when no temperature is required or the declared check passed. For example,
        // hasBadge=true, requiresTemp=true, passed=false hides the badge.
        if (hasBadge && !(requiresTemp && !declaredTempPassed)) {
            actionList.add(UserAction(getString(R.string.view_badge),getString(R.string.fa_shield_check),"viewBadge"))
            actionViewAdapter.notifyDataSetChanged()
        }

        // The PIN prompt appears only while no secure PIN exists and the institution has the
        // emergency slider on.
        if (!hasSecurePin(context) && hasEmergencySliderEnabled)
            actionList.add(UserAction(getString(R.string.set_pin),getString(R.string.fa_key),"securePin"))

        // My Locations is always the last action. The icon text falls back to "tip" when there is
        // no context.
        actionList.add(UserAction(getString(R.string.ap_title_plural),context?.getString(R.string.fa_map_pin)?: "tip","myLocations"))

        actionViewAdapter.notifyDataSetChanged()
    }

    /**
     * Only called when an auth token is present. It shows the cached tiles first, then replaces
     * them with the API result.
     */
    private fun checkInstitutionFeatures() {

        //To prevent null pointer exceptions everywhere, we make a call here.
        App.applicationContext().getInstitutionSettings()
        // These App calls run before the preferences are read, so later reads here see whatever
        // those calls have stored.
        App.applicationContext().checkIn()

        val sp = context?.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // Defaults to institution 0 when no ID has been saved.
        val institutionID = sp?.getInt(getString(R.string.institution_id), 0)?: 0

        //Initially, we populate the features with what we already know. Then we make a request and update it.
        populateTiles()
        GlobalScope.launch(Dispatchers.Main) {

            // Request institution features from API
            val handler = ApiResultHandler()
            val response = handler.safeApiCall(
                { apiService.requestAppSettingsAsync(RequestAppParams(institutionID)).await() },
                "Error Gathering Institution Features"
            )

            Timber.d("Result of Institution Feature Request $response")
            //Now, if we got something good back.
            when (response) {
                is List<InstitutionFeatures>? -> {
                    if (response != null) {
                        var serializedFeatures: String
                        try {
                            // Serialization, saving and re-rendering share one try block. A
                            // failure at any step is logged, and the tiles stay as they were.
                            serializedFeatures = Store().serializeInstitutionFeatures(response)
                            Timber.d(serializedFeatures)

                            if (sp != null) {
                                with(sp.edit()) {
                                    putString(getString(R.string.institution_features), serializedFeatures)
                                    apply()
                                }
                            }

                            // Re-reads the string just saved, so the tiles come from the same data
                            // other screens will read.
                            populateTiles()
                        } catch (e: Exception) {
                            Timber.e(e.message)
                        }


                    }
                }
            }

            // The broadcast is sent after every request, including failed ones, as long as the
            // fragment still has a context.
            if (context != null) {
                //Now we tell the other views that we got back the features so we don't end up playing catch up.
                val featuresIntent = Intent("refreshed-feature-list")
                LocalBroadcastManager.getInstance(context!!).sendBroadcast(featuresIntent)
            }

        }
    }

    /**
     * This runs before onCreate, so the token and primaryColor are set before the adapters and
     * views use them.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        //Read the auth token to know whether the account has been verified
        val sp = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        mobileAuthToken = sp?.getString(getString(R.string.mobile_auth_token),"")

        //Get us our primary color
        primaryColor = AppColors(context).getAppColorPrimary()
    }

    private fun openModalAsOverlay() {
        val intent = Intent(context, ModalActivity::class.java)
        // ModalActivity is opened on the "myLocations" screen, matching the action identifier used
        // in the action row.
        intent.putExtra("modalIdentifier", "myLocations")
        startActivity(intent)
    }

}
