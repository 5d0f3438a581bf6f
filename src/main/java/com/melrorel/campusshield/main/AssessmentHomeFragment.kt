/*
 * Shows a header for the self-assessment feature, colored from the app's primary color, then picks
 * which assessment screen the host should show next. It reads cached badge, lockout and privacy
 * values from the shared preference file and asks the server for the user's latest assessment. The
 * fragment reports its choice by sending local broadcasts with action "assessment-feature-click"
 * and a "feature" extra of "assessment", "lockedOut", "viewBadge" or "back". Android calls
 * onAttach before onCreateView, so primaryColor is already loaded when the header is painted. If
 * the server marks the assessment invalid, the stored badge state is cleared and a "badge-update"
 * broadcast tells listeners the timer was invalidated.
 */
package com.melrorel.campusshield.main

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.App
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.assessment.AssessmentScannerActivity
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.darkenColorBy
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.helpers.lightenColorBy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class AssessmentHomeFragment : Fragment() {

    private var mobileAuthToken: String? = null
    /**
     * Holds a color string for Color.parseColor, so it must be in a format that method accepts or
     * parsing throws; onAttach replaces this default with the value from AppColors.
     */
    private var primaryColor = APP_COLOR_PRIMARY
    private var emergencyColor = APP_COLOR_EMERGENCY

    internal val apiService = MelroRelApiService.melroRelApi

    /**
     * Assigned in onCreateView; the header click handler and every findViewById call here read it,
     * so touching it before onCreateView throws.
     */
    private lateinit var homeView: View
    private var featureViewAdapter: RecyclerView.Adapter<*>? = null
    private var featureViewManager: GridLayoutManager? = null
    private var recyclerView: RecyclerView? = null

    /**
     * Default title, replaced by the stored feature name; it is used as the header text and inside
     * the cancelled notification's content.
     */
    internal var assessmentName : String = "Self-Assessment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val tag = "AssessmentHome"
        Timber.tag(tag)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val fragmentHomeView = inflater.inflate(R.layout.fragment_assessment_home, container, false)
        homeView = fragmentHomeView

        val context = context
        if (context != null) {
            //*** Assessment Name ***//
            val sharedAssessmentName =
                context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                    .getString(getString(R.string.assessment_feature_name), "")
            // The elvis fallback applies only when getString returns null, so a stored or default
            // string always wins over "Self-Assessment".
            assessmentName = sharedAssessmentName ?: assessmentName

            //*** Style Assessment Home Feature View ***//
            val assessmentBackground = homeView.findViewById<ConstraintLayout>(R.id.homeBackground)
            // The page background is a grey derived from the primary color, while the header keeps
            // the color itself.
            assessmentBackground.setBackgroundColor(Color.parseColor(primaryColor).getOffsetGrey())

            val assessmentHeader = homeView.findViewById<ConstraintLayout>(R.id.assessmentHomeHeader)
            // This solid color is replaced a few lines below, when the gradient is set as the
            // header background.
            assessmentHeader.setBackgroundColor(
                Color.parseColor(primaryColor)
            )
            val assessmentHeaderTitle = homeView.findViewById<TextView>(R.id.headerTitle)
            assessmentHeaderTitle.text = assessmentName

            //*** Light to Dark Effect ***//
            val gd = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    Color.parseColor(primaryColor).lightenColorBy(15f),
                    Color.parseColor(primaryColor).darkenColorBy(8f)
                )
            )
            // Zero radius keeps the header's corners square.
            gd.cornerRadius = 0f
            // The gradient runs from a lightened primary color on the left (by 15f) to a darkened
            // one on the right (by 8f).
            homeView.findViewById<ConstraintLayout>(R.id.assessmentHomeHeader).background = gd

            //*** Back Click Event ***//
            homeView.findViewById<ConstraintLayout>(R.id.assessmentHomeHeader).setOnClickListener {
                // Tapping anywhere on the header asks the host to go back, through the same action
                // used for the other screen choices.
                val intent = Intent("assessment-feature-click")
                intent.putExtra("feature", "back")
                LocalBroadcastManager.getInstance(homeView.context).sendBroadcast(intent)
            }

            // Runs only when a context is present, so with no context the header is still drawn
            // but no screen is chosen.
            getAssessmentData(context)
        }

        return homeView
    }

    /**
     * Chooses the next screen in two steps: first from cached preferences, then again once the
     * server answers. An invalid answer resets the stored state and starts over; otherwise the
     * order is badge, then lockout, then a new assessment.
     */
    private fun getAssessmentData(context: Context) {
        //*** Assessment Preference Values ***//
        val sharedPref = context.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        val sharedHasBadge =
            sharedPref.getBoolean(getString(R.string.assessment_has_badge), false)
        val sharedHasLockout =
            sharedPref.getBoolean(getString(R.string.assessment_locked_out), false)

        val sharedInstitutionSettings =
            sharedPref.getString(context.getString(R.string.institution_settings), "")
        val sharedAssessmentPrivacy =
            sharedPref.getString(
                context.getString(R.string.assessment_privacy_level),
                ""
            )

        //*** Deserialize Settings ***//
        Store().deserializeInstitutionSettings(sharedInstitutionSettings)

        // The badge is shown at once from cache, before the network answers; if the server later
        // confirms a valid badge, viewBadge runs a second time.
        if (sharedHasBadge && !sharedHasLockout) {
            viewBadge()
        }

        // Runs on the main thread so the dialog and broadcasts touch UI safely; GlobalScope is not
        // tied to the fragment, so the isAdded check below is what stops work after the fragment
        // leaves.
        GlobalScope.launch(Dispatchers.Main) {
            val result =
                ApiResultHandler().safeApiCall(
                    call = {
                        apiService.getUserAssessmentAsync().await()
                    },
                    errorMessage = "Error getting most recent self assessment"
                )

            // An answer that comes after the user left the screen is dropped; the next visit asks
            // again.
            if (!isAdded) return@launch

            // A null result leaves only the cached flags to decide, checked in the same badge,
            // lockout, start order as the valid case.
            if (result != null) {
                // Invalidation is skipped under the "trendline only" privacy level, compared in
                // lower case, so "Trendline Only" also matches; a null privacy value does not
                // match and allows invalidation.
                if (!result.valid && sharedAssessmentPrivacy?.toLowerCase() != "trendline only") {
                    //*** Update Preferences ***//
                    with(sharedPref.edit()) {
                        // Badge and lockout flags go false and both dates go to 0, so later reads
                        // see no completed assessment.
                        putBoolean(getString(R.string.assessment_has_badge), false)
                        putBoolean(getString(R.string.assessment_locked_out), false)
                        putLong(getString(R.string.assessment_completed_date), 0)
                        putLong(getString(R.string.assessment_expire_date), 0)
                        apply()
                    }

                    //*** Remove Expire Notification ***//
                    val notification = App.applicationContext().getNotification(
                        title = getString(R.string.assessment_pushnote_badge_title),
                        oneLiner = getString(R.string.assessment_pushnote_badge_shortMessage),
                        content = getString(R.string.assessment_pushnote_badge_content, assessmentName)
                    )
                    // Cancels the scheduled "assessment" notification, built from the same title,
                    // one-liner and content strings used for the badge reminder.
                    App.applicationContext().cancelScheduledNotification(notification, "assessment")

                    //*** Update Main Timer ***//
                    val sendBadgeIntent = Intent("badge-update")
                    // Listeners for "badge-update" read the "action" extra to learn that the
                    // running timer no longer applies.
                    sendBadgeIntent.putExtra("action", "timerInvalidated")
                    sendBadgeIntent.let { intent ->
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    }

                    Timber.d("Assessment was invalidated")

                    // The dialog appears only when the user held a badge or was locked out, since
                    // only then did they see a result that is now withdrawn; otherwise a new
                    // assessment starts silently.
                    if (sharedHasBadge || sharedHasLockout) {
                        val dialogAlert =
                            AlertDialog.Builder(context).setMessage(getString(R.string.assessment_invalidated))
                                .setPositiveButton(getString(R.string.continue_text),
                                    DialogInterface.OnClickListener { dialog, which ->
                                        //*** User elected to re-complete assessment ***/
                                        startAssessment()
                                    })
                                .setNeutralButton(getString(R.string.modal_closeButton_text),
                                    DialogInterface.OnClickListener { dialog, which ->
                                        //*** User elected to end assessment **/
                                        val intent = Intent(activity, MainActivity::class.java)
                                        // CLEAR_TOP with NEW_TASK brings MainActivity to the front
                                        // and drops activities above it.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                                Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent)
                                    }).create()
                        // Both back-press and outside-tap cancelling are turned off, so the user
                        // must pick one of the two buttons.
                        dialogAlert.setCancelable(false)
                        dialogAlert.setCanceledOnTouchOutside(false)
                        dialogAlert.show()
                    } else {
                        startAssessment()
                    }
                    return@launch
                } else if (sharedHasBadge) {
                    viewBadge()
                    return@launch
                } else if (sharedHasLockout) {
                    lockedOut()
                    return@launch
                } else {
                    startAssessment()
                    return@launch
                }
            } else {
                if (sharedHasBadge) {
                    viewBadge()
                    return@launch
                } else if (sharedHasLockout) {
                    lockedOut()
                    return@launch
                } else {
                    startAssessment()
                    return@launch
                }
            }
        }
    }

    /**
     * Reads the token and colors while attaching, before any view is built.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        val sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key),
            Context.MODE_PRIVATE
        )

        //*** App Whitelabeling Values ***//
        mobileAuthToken = sharedPref?.getString(getString(R.string.mobile_auth_token), "")
        // Overrides the default primary color; the header styling in onCreateView depends on this
        // having run.
        primaryColor = AppColors(context).getAppColorPrimary()
    }

    /**
     * Does nothing when the fragment has no context, such as after it is detached.
     */
    fun startAssessment() {
        context?.let { connectedContext ->
            val startAssessmentIntent = Intent("assessment-feature-click")
            startAssessmentIntent.putExtra("feature", "assessment")
            startAssessmentIntent.let { intent ->
                LocalBroadcastManager.getInstance(connectedContext).sendBroadcast(intent)
            }
        }
    }

    /**
     * Like startAssessment, it sends nothing once the fragment is detached.
     */
    fun lockedOut() {
        context?.let { connectedContext ->
            val viewLockoutIntent = Intent("assessment-feature-click")
            viewLockoutIntent.putExtra("feature", "lockedOut")
            viewLockoutIntent.let { intent ->
                LocalBroadcastManager.getInstance(connectedContext).sendBroadcast(intent)
            }
        }
    }

    /**
     * Before showing the badge, checks whether a temperature reading is still owed.
     */
    fun viewBadge() {
        context?.let { connectedContext ->
            val sharedPref = connectedContext.getSharedPreferences(
                connectedContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE
            )

            val sharedAssessmentRequiresTemperature =
                sharedPref.getBoolean(
                    connectedContext.getString(R.string.assessment_requires_temperature),
                    false
                )
            val sharedAssessmentTemperatureChecked =
                sharedPref.getBoolean(
                    connectedContext.getString(R.string.assessment_temperature_check_passed),
                    false
                )

            // Example: requires temperature true and check passed false opens
            // AssessmentScannerActivity and returns, so no "viewBadge" broadcast is sent; any
            // other pair falls through to the broadcast.
            if (sharedAssessmentRequiresTemperature && !sharedAssessmentTemperatureChecked) {
                val takeTempIntent = Intent(activity, AssessmentScannerActivity::class.java)
                connectedContext.startActivity(takeTempIntent)
                return
            }

            val viewBadgeIntent = Intent("assessment-feature-click")
            viewBadgeIntent.putExtra("feature", "viewBadge")

            viewBadgeIntent.let { intent ->
                LocalBroadcastManager.getInstance(connectedContext).sendBroadcast(intent)
            }
        }
    }
}
