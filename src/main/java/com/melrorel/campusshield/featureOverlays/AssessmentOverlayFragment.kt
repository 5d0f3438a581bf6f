/*
 * Runs a full-screen self-assessment flow inside a host activity. It shows a terms screen, a role
 * picker, yes/no questions, a lockout screen or a badge, all from one inflated layout: it hides
 * the screen panels and reveals one. Bundle arguments and dates persisted in shared preferences
 * decide the opening screen, while assessments load asynchronously from the API and feed role
 * selection. Each answer is judged against the question's passOnYes and passOnNo flags, and a
 * finished run builds a result pair and hands it on from the main dispatcher. The
 * temperature-check path instead persists the assessment state and launches a scanner activity,
 * and leaving the screen goes through local assessment-feature-click broadcasts.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.ASSESSMENT_TERMS
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.accessories.TimerFragment
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.assessment.AssessmentScannerActivity
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.darkenColorBy
import com.melrorel.campusshield.helpers.lightenColorBy
import com.melrorel.campusshield.models.AnonymousAssessmentResult
import com.melrorel.campusshield.models.Assessment
import com.melrorel.campusshield.models.AssessmentQuestion
import com.melrorel.campusshield.models.AssessmentResult
import com.melrorel.campusshield.models.InstitutionSettings
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.joda.time.DateTime
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

import retrofit2.Response

import timber.log.Timber

/**
 * Bundle keys that newInstance writes and onCreate reads back; both sides must use the same
 * strings, or the defaults in onCreate take over.
 */
private const val IS_VIEWING_BADGE = "viewBadge"
private const val FEATURE_NAME = "featureName"
private const val IS_LOCKED_OUT = "isLockedOut"

/**
 * A simple [Fragment] subclass.
 * Use the [AssessmentOverlayFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class AssessmentOverlayFragment : Fragment() {
    /**
     * Shared API handle; fetchAssessments awaits its deferred call.
     */
    internal val apiService = MelroRelApiService.melroRelApi
    /**
     * Hex colour strings that Color.parseColor turns into tints throughout. Both start as app
     * constants and are replaced from AppColors in onAttach, which runs before onCreateView reads
     * them.
     */
    internal var primaryColor = APP_COLOR_PRIMARY
    private var emergencyColor = APP_COLOR_EMERGENCY
    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private var listener: OnFragmentInteractionListener? = null
    private var featureName : String = "Self-Assessment"
    private var isLockedOut = false
    private var isViewingBadge = false
    /**
     * Root view returned by onCreateView. Every screen method finds its panels through it, so none
     * of them may run before onCreateView has assigned it.
     */
    internal lateinit var mainInflater: View
    private var hasInflated = false
    /**
     * Current yes/no selection for the question on screen; the toggle methods keep at most one of
     * the two true.
     */
    internal var answeredYes = false
    private var answeredNo = false
    /**
     * Null until assigned; getDistinctRoles and startAssessment treat null as having no
     * assessments.
     */
    internal var assessments : List<Assessment>? = null
    /**
     * Set in onCreate only when a context is present; onCreateView and hideAll read it, so it must
     * be set before the view is built.
     */
    private lateinit var instSettings : InstitutionSettings
    /**
     * Chosen by startAssessment as the first assessment whose role matches currentRole. Its
     * privacy level, durations and support details feed the results and the persisted state.
     */
    internal var currentAssessment : Assessment? = null
    private var roles : List<String>? = null
    internal var currentRole : String? = null
    /**
     * Question on screen; null means the next viewNextQuestion call starts at index 0.
     */
    private var currentQuestion : AssessmentQuestion? = null
    /**
     * Registered for badge-update while the view exists and unregistered in onDestroyView.
     */
    private val mBadgeMessageReceiver: BroadcastReceiver = BadgeMessageReceiver(this)
    /**
     * Mirrors whether the role list and divider are visible; toggleRoleSelectionDropdown flips it
     * and sets visibility to match.
     */
    private var roleSelectionDropdownOpen = false
    internal var acceptedTerms = false
    internal var broadcastsReceived = 0
    /**
     * Timer child fragment of the lockout or badge screen; hideAll drops the reference on every
     * screen change.
     */
    internal var activeTimer: TimerFragment? = null
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var viewAdapter: RecyclerView.Adapter<*>
    internal lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Reads the launch flags and the institution settings before any view exists, so that
     * onCreateView can pick the opening screen and decide on the slider.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.tag("AssessmentOverlay")

        // Get data from bundle
        arguments?.let { args ->
            featureName = args.getString(FEATURE_NAME, "Self-Assessment")
            isLockedOut = args.getBoolean(IS_LOCKED_OUT, false)
            isViewingBadge = args.getBoolean(IS_VIEWING_BADGE, false)
        }

        // Only stay locked out, or on the badge, if their dates were persisted: a server check that
        // cleared them before this screen opened sends it to the terms
        if (context != null && (isLockedOut || isViewingBadge)) {
            val sharedPref = context!!.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            // Both keys default to 0, which stands for nothing persisted; viewQRScanner writes the
            // two together.
            val completedDate = sharedPref.getLong(getString(R.string.assessment_completed_date), 0)
            val expiredDate = sharedPref.getLong(getString(R.string.assessment_expire_date), 0)
            if (completedDate == 0L || expiredDate == 0L) {
                isLockedOut = false
                isViewingBadge = false
            }
        }

        // Get settings from shared preferences
        if (context != null){
            val sharedPref = context!!.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            // Deserialized on every creation, so settings saved to preferences since the last
            // visit are picked up here.
            instSettings = Store().deserializeInstitutionSettings(sharedPref.getString(getString(
                com.melrorel.campusshield.R.string.institution_settings), ""))
        }
    }

    /**
     * Builds the one layout shared by all screens, styles the header, starts loading assessments
     * and then opens the lockout, badge or terms screen, in that order of priority.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mainInflater = inflater.inflate(com.melrorel.campusshield.R.layout.fragment_assessment_overlay, container, false)

        // Add the emergency slider (if enabled)
        if (instSettings.emergencySliderEnabled) {
            // The slider lives in a child fragment placed in emergencySlider;
            // commitAllowingStateLoss lets the transaction go through even after the state has
            // been saved.
            val slider = mainInflater.findViewById<FrameLayout>(R.id.emergencySlider)
            slider.visibility = View.VISIBLE
            val sliderBackground = mainInflater.findViewById<ConstraintLayout>(R.id.emergencySliderBackground)
            sliderBackground.visibility = View.VISIBLE
            val childFragTrans: FragmentTransaction = childFragmentManager.beginTransaction()
            childFragTrans.replace(R.id.emergencySlider,
                PanicSliderFragment.newInstance(false, emergencyColor, primaryColor))
            childFragTrans.commitAllowingStateLoss()
        } else {
            // With the slider off, both its slot and its backdrop are set to GONE, so they take no
            // space in the layout.
            val slider = mainInflater.findViewById<FrameLayout>(R.id.emergencySlider)
            slider.visibility = View.GONE
            val sliderBackground = mainInflater.findViewById<ConstraintLayout>(R.id.emergencySliderBackground)
            sliderBackground.visibility = View.GONE
        }

        // Set up the general UI elements
        if (context != null) {
            // Header
            mainInflater.findViewById<ConstraintLayout>(R.id.assessmentHeader).setBackgroundColor(
                Color.parseColor(primaryColor)
            )
            // Left-to-right gradient from the primary colour lightened by 15 to the same colour
            // darkened by 8; it replaces the flat background set just above.
            val radiusDrawable = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                    lightenColorBy(Color.parseColor(primaryColor), 15F),
                    darkenColorBy(Color.parseColor(primaryColor), 8F)
                )
            )
            radiusDrawable.cornerRadius = 0F
            mainInflater.findViewById<ConstraintLayout>(R.id.assessmentHeader).background = radiusDrawable
            val titleText = mainInflater.findViewById<TextView>(R.id.headerTitle)
            titleText.text = featureName
            // Keeps the icon drawn above the gradient header.
            mainInflater.findViewById<TextView>(R.id.headerIcon).bringToFront()
            // Tapping anywhere on the header sends the same back request as the badge close
            // button.
            mainInflater.findViewById<ConstraintLayout>(R.id.assessmentHeader).setOnClickListener {
                // Broadcast click to main activity
                val intent = Intent("assessment-feature-click")
                intent.putExtra("feature", "back")
                LocalBroadcastManager.getInstance(mainInflater.context).sendBroadcast(intent)
            }

            // Inflate the assessment data
            GlobalScope.launch(Dispatchers.Main) {
                // launch returns at once, so the screen chosen below appears before the
                // assessments have finished loading.
                AssessmentsLoader(this@AssessmentOverlayFragment, this@AssessmentOverlayFragment).load()
            }
        }

        // Listen for badge updates
        LocalBroadcastManager.getInstance(mainInflater.context).registerReceiver(
            mBadgeMessageReceiver,
            IntentFilter("badge-update")
        )

        // Lockout wins over the badge, and terms are the fallback when neither flag survived
        // onCreate.
        if (isLockedOut) {
            viewLockedOut()
        } else if (isViewingBadge) {
            viewBadge()
        } else {
            viewTerms()
        }

        return mainInflater
    }

    /**
     * Suspends until the deferred request completes and returns the raw Retrofit response, so the
     * caller must check the success status and the body itself.
     */
    suspend fun fetchAssessments(): Response<List<Assessment>> {
        return apiService.getAssessmentsAsync().await()
    }

    /**
     * Collects each role once, in first-seen order: roles Student, Staff, Student give Student,
     * Staff. Null assessments give an empty list. It stores the list and then restores any saved
     * role through setCurrentRole.
     */
    internal fun getDistinctRoles(): List<String> {
        val roles : MutableList<String> = mutableListOf()
        this.assessments?.forEach {
            if (!roles.contains(it.role)) {
                roles.add(it.role)
            }
        }
        this.roles = roles
        setCurrentRole()
        return roles
    }

    /**
     * Restores the role saved under assessment_role if the loaded roles contain it. The dropdown
     * flag is set to true before selectRole because selectRole ends by toggling the dropdown, so
     * each pass leaves it closed.
     */
    private fun setCurrentRole() {
        // getString and the view lookups need an attached fragment, so a call after detaching does
        // nothing.
        if (!this.isAdded) {
            return
        }

        // Check if we already have a selected role
        val sharedPref = mainInflater.context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val savedRole = sharedPref.getString(getString(R.string.assessment_role), null)
        this.roles?.forEach {
            if (this.roles!!.contains(savedRole)) {
                this.roleSelectionDropdownOpen = true
                selectRole(savedRole!!)
            }
        }
    }

    /**
     * Resets the screen to its baseline before each view method reveals one panel: the header is
     * shown, the slider is shown when enabled, and the content panels and badge header are hidden.
     * viewBadge runs after this and then hides the header and slider again itself.
     */
    private fun hideAll() {
        // The previous timer is forgotten here; viewLockedOut and viewBadge each create a new one.
        activeTimer = null
        if (instSettings.emergencySliderEnabled) {
            val sliderBg = mainInflater.findViewById<ConstraintLayout>(R.id.emergencySliderBackground)
            sliderBg.visibility = View.VISIBLE
            val slider = mainInflater.findViewById<FrameLayout>(R.id.emergencySlider)
            slider.visibility = View.VISIBLE
        }
        mainInflater.findViewById<ConstraintLayout>(R.id.assessmentHeader).visibility = View.VISIBLE
        mainInflater.findViewById<ConstraintLayout>(R.id.acceptTermsContainer).visibility = View.GONE
        mainInflater.findViewById<ConstraintLayout>(R.id.questionView).visibility = View.GONE
        mainInflater.findViewById<ConstraintLayout>(R.id.roleSelectionView).visibility = View.GONE
        mainInflater.findViewById<ConstraintLayout>(R.id.lockedOutView).visibility = View.GONE
        mainInflater.findViewById<ConstraintLayout>(R.id.badgeView).visibility = View.GONE
        mainInflater.findViewById<ConstraintLayout>(R.id.badgeHeaderContainer).visibility = View.GONE

        // Puts a fresh slider fragment in place on every screen change, even when the slider slot
        // is hidden because the feature is off.
        val childFragTrans: FragmentTransaction = childFragmentManager.beginTransaction()
        childFragTrans.replace(
            R.id.emergencySlider,
            PanicSliderFragment.newInstance(false, emergencyColor, primaryColor))
        childFragTrans.commitAllowingStateLoss()
    }

    /**
     * Entry screen of each run. The continue button starts out showing the accept-terms error, and
     * checkbox clicks go to TermsClickListener, which receives this fragment.
     */
    internal fun viewTerms() {
        // Same guard as the other screen methods: resources and getString throw once the fragment
        // is detached, so a late call does nothing instead.
        if (!this.isAdded) {
            return
        }

        // Show the accept terms view
        hideAll()
        mainInflater.findViewById<ConstraintLayout>(R.id.acceptTermsContainer).visibility = View.VISIBLE

        // Fix the checkbox on android lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // buttonTintList exists only from API 21, hence the version check; older devices keep
            // the default checkbox tint.
            val termsCheckbox = mainInflater.findViewById<CheckBox>(R.id.termsAcceptCheckbox)
            termsCheckbox.buttonTintList = ColorStateList.valueOf(Color.parseColor(primaryColor))
        }

        // Disable the button
        mainInflater.findViewById<RelativeLayout>(R.id.termsContinueButton).setOnClickListener {
            showSnackBar(mainInflater, getString(R.string.registration_error_accept_terms))
        }

        // Add listener to checkbox
        mainInflater.findViewById<CheckBox>(R.id.termsAcceptCheckbox)
            .setOnClickListener(TermsClickListener(this))

        // Add the WebView
        val scrollView = mainInflater.findViewById<ScrollView>(R.id.termsScrollView)
        // A width of 0 with a transparent colour removes the drawable's stroke; the cast expects
        // the layout to give the scroll view a GradientDrawable background.
        val scrollViewBg = scrollView.background as GradientDrawable
        scrollViewBg.setStroke(0, Color.parseColor("#00000000"))
        // Falls back to a fixed address when the ASSESSMENT_TERMS constant is null.
        val assessmentTerms = ASSESSMENT_TERMS ?: "https://portal.terms-host.example/assessment-terms/"
        mainInflater.findViewById<WebView>(R.id.termsWebview).loadUrl(assessmentTerms)
    }

    /**
     * Returns the terms button to its disabled drawable, grey text and error snackbar; clearing
     * the colour filter removes any tint left on the drawable.
     */
    internal fun disableTermsContinueButton() {
        mainInflater.findViewById<RelativeLayout>(R.id.termsContinueButton).background =
            ResourcesCompat.getDrawable(this.resources, R.drawable.button_disabled, null)
        mainInflater.findViewById<RelativeLayout>(R.id.termsContinueButton).background.colorFilter = null
        mainInflater.findViewById<TextView>(R.id.termsContinueButton_text)
            .setTextColor(Color.parseColor(getString(R.color.disabledButtonText)))
        mainInflater.findViewById<TextView>(R.id.termsContinueButton_icon)
            .setTextColor(Color.parseColor(getString(R.color.disabledButtonText)))

        mainInflater.findViewById<RelativeLayout>(R.id.termsContinueButton).setOnClickListener {
            showSnackBar(mainInflater, getString(R.string.registration_error_accept_terms))
        }
    }

    /**
     * Shows the role picker with a 4-pixel outline in the primary colour; tapping the dropdown
     * opens and closes the list.
     */
    internal fun viewRoleSelection() {
        if (!this.isAdded) {
            return
        }

        // Show the view role selection view
        hideAll()
        mainInflater.findViewById<ConstraintLayout>(R.id.roleSelectionView).visibility = View.VISIBLE

        // Add the outline
        val roleBorder = mainInflater.findViewById<ConstraintLayout>(R.id.roleSelection_dropdown).background as GradientDrawable
        roleBorder.setStroke(4, Color.parseColor(primaryColor))

        // Add listener to open dropdown when clicked
        mainInflater.findViewById<ConstraintLayout>(R.id.roleSelection_dropdown).setOnClickListener {
            toggleRoleSelectionDropdown()
        }
    }

    /**
     * Flips the open flag and makes the list, divider and arrow glyph follow it: chevron down
     * marks the open state and chevron right the closed one.
     */
    private fun toggleRoleSelectionDropdown() {
        this.roleSelectionDropdownOpen = !this.roleSelectionDropdownOpen
        if (this.roleSelectionDropdownOpen) {
            mainInflater.findViewById<RecyclerView>(R.id.roleSelectionRecyclerView).visibility = View.VISIBLE
            mainInflater.findViewById<View>(R.id.roleSelection_divider).visibility = View.VISIBLE
            mainInflater.findViewById<TextView>(R.id.roleSelection_dropdownArrow)
                .text = getString(R.string.fa_chevron_down)
        } else {
            mainInflater.findViewById<RecyclerView>(R.id.roleSelectionRecyclerView).visibility = View.GONE
            mainInflater.findViewById<View>(R.id.roleSelection_divider).visibility = View.GONE
            mainInflater.findViewById<TextView>(R.id.roleSelection_dropdownArrow)
                .text = getString(R.string.fa_chevron_right)
        }
    }

    /**
     * Records the role, shows it as the current selection and sets the continue button to call
     * startAssessment. It is also reached from setCurrentRole, and it ends by toggling the
     * dropdown, which closes the list after a pick from an open list.
     */
    fun selectRole(role: String) {
        currentRole = role
        mainInflater.findViewById<TextView>(R.id.roleSelection_currentSelectionText).text = this.currentRole
        if (this.currentRole != null) {
            // Enable the button
            mainInflater.findViewById<RelativeLayout>(R.id.roleSelection_continueButton).background =
                ResourcesCompat.getDrawable(this.resources, R.drawable.button_active, null)
            // setBackgroundColor recolours a ColorDrawable background and otherwise replaces the
            // background with a plain colour, so the primary colour is what shows.
            mainInflater.findViewById<RelativeLayout>(R.id.roleSelection_continueButton)
                .setBackgroundColor(Color.parseColor(primaryColor))
            mainInflater.findViewById<TextView>(R.id.roleSelectionContinueButton_text)
                .setTextColor(Color.parseColor(getString(R.color.activeButtonText)))
            mainInflater.findViewById<TextView>(R.id.roleSelectionContinueButton_icon)
                .setTextColor(Color.parseColor(getString(R.color.activeButtonText)))
            mainInflater.findViewById<RelativeLayout>(R.id.roleSelection_continueButton).setOnClickListener {
                startAssessment()
            }
        } else {
            // Disable the button
            mainInflater.findViewById<RelativeLayout>(R.id.roleSelection_continueButton).background =
                ResourcesCompat.getDrawable(this.resources, R.drawable.button_disabled, null)
            mainInflater.findViewById<RelativeLayout>(R.id.roleSelection_continueButton).background.colorFilter = null
            mainInflater.findViewById<TextView>(R.id.roleSelectionContinueButton_text)
                .setTextColor(Color.parseColor(getString(R.color.disabledButtonText)))
            mainInflater.findViewById<TextView>(R.id.roleSelectionContinueButton_icon)
                .setTextColor(Color.parseColor(getString(R.color.disabledButtonText)))
            mainInflater.findViewById<RelativeLayout>(R.id.roleSelection_continueButton).setOnClickListener {
                showSnackBar(mainInflater, getString(R.string.error_select_role))
            }
        }

        // Closes the list after a pick made while it was open.
        toggleRoleSelectionDropdown()
    }

    /**
     * Picks the first assessment whose role equals the chosen one; with no match,
     * currentAssessment keeps its earlier value. A required self-assessment takes precedence. Only
     * an assessment that requires the temperature check alone goes straight to the scanner, and
     * one that requires neither leaves the screen unchanged.
     */
    private fun startAssessment() {
        // Get the first assessment for the role they selected
        if (this.currentRole != null) {
            this.assessments?.let { list ->
                for (it in list) {
                    if (it.role == this.currentRole) {
                        this.currentAssessment = it
                        break
                    }
                }
            }
        }

        // View the first question if a self-assessment is required
        if (this.currentAssessment != null && this.currentAssessment!!.requireSelfAssessment) {
            // Clearing the question makes viewNextQuestion start at index 0, even when a previous
            // run left one set.
            this.currentQuestion = null
            viewNextQuestion()
            return
        }

        // Otherwise just view the QR scanner for the temperature check
        if (this.currentAssessment != null && this.currentAssessment!!.requireTemperatureCheck) {
            viewQRScanner(true, null)
        }
    }

    /**
     * Advances by the index stored on the current question, so each question's index must match
     * its position in the list. With three questions, index 1 shows question 2, while index 2
     * gives 3 > 3, which is false, and completes the run as passed.
     */
    private fun viewNextQuestion() {
        // Check if we have another question to display
        if (this.currentAssessment != null) {
            if (this.currentQuestion == null) {
                viewQuestion(0)
            } else {
                if (this.currentAssessment!!.questions.size > this.currentQuestion!!.index + 1) {
                    viewQuestion(this.currentQuestion!!.index + 1)
                    // Re-enables the continue button that its own click handler disabled, so the
                    // next answer can be submitted.
                    mainInflater.findViewById<RelativeLayout>(R.id.questionView_continueButton).isEnabled = true

                } else {
                    // All questions passed
                    assessmentCompleted(true)
                }
            }
        }
    }

    /**
     * Shows the question at the given index. The index is read without a bounds check, so callers
     * keep it inside the questions list.
     */
    private fun viewQuestion(index: Int) {
        if (!this.isAdded) {
            return
        }

        // Show the view question view
        hideAll()
        mainInflater.findViewById<ConstraintLayout>(R.id.questionView).visibility = View.VISIBLE
        // Toggling a selected answer off resets both its flag and its button drawable, so each
        // question starts unanswered.
        if (this.answeredYes) {
            toggleYesButton()
        }
        if (this.answeredNo) {
            toggleNoButton()
        }

        if (this.currentAssessment != null) {
            this.currentQuestion = this.currentAssessment!!.questions[index]
            // FROM_HTML_MODE_COMPACT is available from API 24; earlier versions use the deprecated
            // one-argument form.
            val questionText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(this.currentQuestion?.question, Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(this.currentQuestion?.question)
            }
            // Linkify.addLinks removes URL spans already on the text before it adds its own, so
            // the anchors from the HTML are saved here and set back on the copy afterwards.
            val urls = questionText.getSpans(0, questionText.length, URLSpan::class.java)
            val q = SpannableString(questionText)

            // ALL turns every pattern Linkify recognises, such as web and email addresses and
            // phone numbers, into links.
            Linkify.addLinks(q, Linkify.ALL)
            for (span in urls) {
                val start = questionText.getSpanStart(span)
                val end = questionText.getSpanEnd(span)
                // Offsets come from the original Spanned text; the copy holds the same characters,
                // so they line up.
                q.setSpan(span, start, end, 0)
            }
            mainInflater.findViewById<TextView>(R.id.questionView_questionText).text = q
            // LinkMovementMethod makes the link spans respond to taps.
            mainInflater.findViewById<TextView>(R.id.questionView_questionText).movementMethod = LinkMovementMethod.getInstance()
        }

        // Add listeners to buttons
        mainInflater.findViewById<RelativeLayout>(R.id.questionView_answerOneButton).setOnClickListener {
            toggleYesButton()
        }
        mainInflater.findViewById<RelativeLayout>(R.id.questionView_answerTwoButton).setOnClickListener {
            toggleNoButton()
        }
        // Both flags are false at this point, so the continue button starts disabled.
        yesNoButtonToggled()
    }

    /**
     * Flips the yes flag. Selecting yes first deselects no through toggleNoButton, whose
     * switch-off path does not call back here, so the pair never recurses. The selected look is
     * the answer_selected drawable with a 6-pixel stroke in the primary colour.
     */
    private fun toggleYesButton() {
        this.answeredYes = !this.answeredYes
        if (this.answeredYes) {
            // Disable no button
            if (this.answeredNo) { toggleNoButton() }
            mainInflater.findViewById<RelativeLayout>(R.id.questionView_answerOneButton).background =
                ResourcesCompat.getDrawable(this.resources, R.drawable.answer_selected, null)
            val defaultAnswerBorder = mainInflater.findViewById<RelativeLayout>(R.id.questionView_answerOneButton).background as GradientDrawable
            defaultAnswerBorder.setStroke(6, Color.parseColor(primaryColor))
        } else {
            // Reset the yes button
            mainInflater.findViewById<RelativeLayout>(R.id.questionView_answerOneButton).background =
                ResourcesCompat.getDrawable(this.resources, R.drawable.answer_default, null)
            mainInflater.findViewById<RelativeLayout>(R.id.questionView_answerOneButton).background.colorFilter = null
        }

        yesNoButtonToggled()
    }

    /**
     * Mirror of toggleYesButton for the second answer: selecting no first clears a selected yes.
     */
    private fun toggleNoButton() {
        this.answeredNo = !this.answeredNo
        if (this.answeredNo) {
            // Disable yes button
            if (this.answeredYes) { toggleYesButton() }
            mainInflater.findViewById<RelativeLayout>(R.id.questionView_answerTwoButton).background =
                ResourcesCompat.getDrawable(this.resources, R.drawable.answer_selected, null)
            val defaultAnswerBorder = mainInflater.findViewById<RelativeLayout>(R.id.questionView_answerTwoButton).background as GradientDrawable
            defaultAnswerBorder.setStroke(6, Color.parseColor(primaryColor))
        } else {
            // Reset the no button
            mainInflater.findViewById<RelativeLayout>(R.id.questionView_answerTwoButton).background =
                ResourcesCompat.getDrawable(this.resources, R.drawable.answer_default, null)
            mainInflater.findViewById<RelativeLayout>(R.id.questionView_answerTwoButton).background.colorFilter = null
        }
        yesNoButtonToggled()
    }

    /**
     * Arms or disarms the question's continue button. It is disabled when neither answer is
     * picked. forceReset also disables it when only no is picked, while a picked yes keeps it
     * enabled either way. For example, yes false and no true gives an enabled button without
     * forceReset and a disabled one with it.
     */
    private fun yesNoButtonToggled(forceReset: Boolean = false) {
        if (!this.answeredYes && (!this.answeredNo || forceReset)) {
            // Disable the button
            mainInflater.findViewById<RelativeLayout>(R.id.questionView_continueButton).background =
                ResourcesCompat.getDrawable(this.resources, R.drawable.button_disabled, null)
            mainInflater.findViewById<RelativeLayout>(R.id.questionView_continueButton).background.colorFilter = null
            mainInflater.findViewById<TextView>(R.id.questionView_continueButton_text)
                .setTextColor(Color.parseColor(getString(R.color.disabledButtonText)))
            mainInflater.findViewById<TextView>(R.id.questionView_continueButton_icon)
                .setTextColor(Color.parseColor(getString(R.color.disabledButtonText)))

            mainInflater.findViewById<RelativeLayout>(R.id.questionView_continueButton).setOnClickListener {
                showSnackBar(mainInflater, getString(R.string.error_select_answer))
            }
        } else {
            // Enable the button
            mainInflater.findViewById<RelativeLayout>(R.id.questionView_continueButton).background =
                ResourcesCompat.getDrawable(this.resources, R.drawable.button_active, null)
            mainInflater.findViewById<RelativeLayout>(R.id.questionView_continueButton).setBackgroundColor(
                Color.parseColor(primaryColor))
            mainInflater.findViewById<TextView>(R.id.questionView_continueButton_text)
                .setTextColor(Color.parseColor(getString(R.color.activeButtonText)))
            mainInflater.findViewById<TextView>(R.id.questionView_continueButton_icon)
                .setTextColor(Color.parseColor(getString(R.color.activeButtonText)))

            // The click disables the button before submitting, so a quick second tap cannot answer
            // twice; viewNextQuestion turns it back on for the next question.
            mainInflater.findViewById<RelativeLayout>(R.id.questionView_continueButton).setOnClickListener {
                mainInflater.findViewById<RelativeLayout>(R.id.questionView_continueButton).isEnabled = false
                answerQuestion(this.answeredYes)
            }
        }
    }

    /**
     * Judges the answer against the question's pass flags. A question that passes on both answers
     * moves on whatever was chosen. Otherwise yes needs passOnYes and no needs passOnNo, and any
     * mismatch ends the run as failed at once. For example, passOnYes false with passOnNo true and
     * the answer yes gives assessmentCompleted(false).
     */
    private fun answerQuestion(yes: Boolean) {
        if (this.currentQuestion != null) {
            // Resets the continue button before moving on, so it is not left active while the next
            // step is shown.
            yesNoButtonToggled(true)

            // Either answer passes
            if (this.currentQuestion!!.passOnYes && this.currentQuestion!!.passOnNo) {
                this.viewNextQuestion()
                return
            }

            if (yes) {
                if (this.currentQuestion!!.passOnYes) {
                    // Continue questioning
                    this.viewNextQuestion()
                } else {
                    // Failed assessment
                    this.assessmentCompleted(false)
                }
            } else {
                if (this.currentQuestion!!.passOnNo) {
                    // Continue questioning
                    this.viewNextQuestion()
                } else {
                    // Failed assessment
                    this.assessmentCompleted(false)
                }
            }
        }
    }

    /**
     * The privacy checks compare case-insensitively, and a null assessment or level gives false.
     */
    private fun asmtIsAnonymous(): Boolean {
        return this.currentAssessment?.privacyLevel?.lowercase() == "anonymous"
    }

    private fun asmtIsIdentified(): Boolean {
        return this.currentAssessment?.privacyLevel?.lowercase() == "identified"
    }

    /**
     * Spaces are removed as well, so Trendline Only and trendlineonly both match.
     */
    private fun asmtIsTrendlineOnly(): Boolean {
        return this.currentAssessment?.privacyLevel?.lowercase()?.replace(" ", "") == "trendlineonly"
    }

    /**
     * Builds an anonymous result and a full result from the current run and hands both, with the
     * pass flag and preferences, to the four-argument assessmentCompleted on the main dispatcher.
     * Nothing is built when no assessment is chosen, and the role falls back to the assessment's
     * own role when none was picked.
     */
    private fun assessmentCompleted(didPass: Boolean) {
        if (this.currentAssessment != null) {
            // Get the institution id from preferences
            val sharedPref = mainInflater.context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            // An institution id missing from preferences reads as 0.
            val institutionId = sharedPref.getInt(getString(R.string.institution_id), 0)
            val tz: TimeZone = TimeZone.getDefault()
            val now: Calendar = GregorianCalendar.getInstance(tz)
            // Offset of the default zone at this instant, daylight saving included, in
            // milliseconds; it is divided by 1000 below to give seconds. For example, UTC-05:00
            // gives -18000000 ms and -18000 s.
            val offset: Int = tz.getOffset(now.timeInMillis)

            // Build the results
            val anonResult = AnonymousAssessmentResult(
                institutionId = institutionId,
                role = this.currentRole ?: this.currentAssessment!!.role,
                passed = didPass,
                date = DateTime.now().toString(),
                utcOffsetSeconds = (offset)/1000
            )
            // The result carries passed only for identified assessments; for every
            // other privacy level it stays null. userId and id are 0 here.
            val result = AssessmentResult(
                userId = 0,
                id = 0,
                role = this.currentRole ?: this.currentAssessment!!.role,
                created = DateTime.now().toString(),
                valid = true,
                updatedBy = null,
                updatedTimestamp = null,
                notes = null,
                passed = if (asmtIsIdentified()) { didPass } else { null },
                tempCheckId = null,
                requireSelfAssessment = this.currentAssessment!!.requireSelfAssessment,
                requireTemperatureCheck = this.currentAssessment!!.requireTemperatureCheck,
                privacyLevel = this.currentAssessment!!.privacyLevel
            )

            // Send data
            GlobalScope.launch(Dispatchers.Main) {
                // Runs after this method returns, on the main thread; the results were built
                // beforehand, so they carry the time at which the run ended.
                this@AssessmentOverlayFragment.assessmentCompleted(result, anonResult, didPass, sharedPref)
            }
        }
    }

    /**
     * Shows the lockout screen only while a persisted lockout is in force; otherwise it clears the
     * lockout and asks the host to reopen the assessment. Support text and phone come from the
     * current assessment first and from saved preferences, such as those written by viewQRScanner,
     * second.
     */
    internal fun viewLockedOut() {
        if (!this.isAdded) {
            return
        }

        // Show the locked out view
        hideAll()

        val sharedPref = mainInflater.context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // System font scale, read as 1 when unset; used below to shorten the support line for
        // large text.
        val fontScale = Settings.System.getFloat(mainInflater.context.contentResolver, Settings.System.FONT_SCALE, 1F)
        val supportText = this.currentAssessment?.supportText ?: sharedPref.getString(
            getString(R.string.assessment_lockout_text), "An error has occurred")
        val supportNumber = this.currentAssessment?.supportPhone ?: sharedPref.getString(
            getString(R.string.assessment_support_number), "")
        val lockedOut = sharedPref.getBoolean(getString(com.melrorel.campusshield.R.string.assessment_locked_out), false)
        val expireTime = sharedPref.getLong(getString(com.melrorel.campusshield.R.string.assessment_expire_date), 0);

        // The lockout is over if the flag is off or the expiry has passed. For example, an expiry
        // at 1000 ms with the time now at 1500 ms ends it, and an expiry of 0 is always in the
        // past.
        if (!lockedOut || System.currentTimeMillis() > expireTime) {
            // Lockout expired
            val editor = sharedPref.edit()
            editor.putBoolean(getString(R.string.assessment_has_badge), false)
            editor.putBoolean(getString(com.melrorel.campusshield.R.string.assessment_locked_out), false)
            editor.apply()

            // Return to assessment page
            val intent = Intent("assessment-feature-click")
            // The host receives feature assessment, and this method returns without ever making
            // the lockout panel visible.
            intent.putExtra("feature", "assessment")
            LocalBroadcastManager.getInstance(mainInflater.context).sendBroadcast(intent)
            return
        }
        mainInflater.findViewById<ConstraintLayout>(R.id.lockedOutView).visibility = View.VISIBLE

        // Add the timer
        val timerText = getString(R.string.assessment_lockout_expired)
        // The timer is built around expireTime, with a white colour string and the lockout-expired
        // message.
        activeTimer = TimerFragment.newInstance(false, "#FFFFFF", expireTime, false, true, timerText)
        val childFragTrans: FragmentTransaction = childFragmentManager.beginTransaction()
        childFragTrans.replace(R.id.lockoutTimerSlot, activeTimer!!)
        childFragTrans.commitAllowingStateLoss()

        // Remove the outline
        val textBorder = mainInflater.findViewById<ScrollView>(R.id.lockedOutTextView).background as GradientDrawable
        textBorder.setStroke(0, Color.parseColor("#00000000"))
        // Same HTML-to-links conversion as in viewQuestion, applied to the support text.
        val supportTextFormatted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(supportText, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(supportText)
        }
        val urls = supportTextFormatted.getSpans(0, supportTextFormatted.length, URLSpan::class.java)
        val q = SpannableString(supportTextFormatted)

        Linkify.addLinks(q, Linkify.ALL)
        for (span in urls) {
            val start = supportTextFormatted.getSpanStart(span)
            val end = supportTextFormatted.getSpanEnd(span)
            q.setSpan(span, start, end, 0)
        }
        mainInflater.findViewById<TextView>(R.id.lockedOutText).text = q
        mainInflater.findViewById<TextView>(R.id.lockedOutText).movementMethod = LinkMovementMethod.getInstance()

        // Set the support text
        if (fontScale > 1.5) {
            // Above 1.5 times font scale, only the number is shown, without the sentence from
            // assessment_lockout_support.
            mainInflater.findViewById<TextView>(R.id.lockedOutSupportText).text = supportNumber.toString();
        } else {
            mainInflater.findViewById<TextView>(R.id.lockedOutSupportText).text =
                getString(R.string.assessment_lockout_support, supportNumber.toString());
        }
    }

    /**
     * Shows the badge for a persisted completion, or turns to the scanner while a required
     * temperature check is still open. The badge's state comes from preferences, except that the
     * role shown prefers currentAssessment.
     */
    internal fun viewBadge() {
        if (!this.isAdded) {
            return
        }

        // Show the badge view
        hideAll()
        val sharedPref = mainInflater.context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val requiredTemperatureCheck = sharedPref.getBoolean(mainInflater.context.getString(R.string.assessment_requires_temperature), false)
        val passedTemperatureCheck = sharedPref.getBoolean(mainInflater.context.getString(R.string.assessment_temperature_check_passed), false)

        // If they have not passed the temperature check, view it
        val assessmentId = sharedPref.getInt(getString(R.string.assessment_id), 0)

        // A required but unpassed check wins over the badge, and nothing below is built. With
        // temperatureOnly false, viewQRScanner writes nothing and only launches the scanner.
        if (requiredTemperatureCheck && !passedTemperatureCheck) {
            viewQRScanner(false, assessmentId)
            return
        }

        val completedDate = sharedPref.getLong(getString(R.string.assessment_completed_date), 0)
        val expiredDate = sharedPref.getLong(getString(R.string.assessment_expire_date), 0)
        val dtf = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL).withZone( ZoneId.systemDefault())
        // completedDate becomes a local date-time in the device zone and is printed in the
        // locale's FULL style.
        val localizedDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(completedDate), ZoneId.systemDefault()).format(dtf)
        val fullName = sharedPref.getString(getString(R.string.full_name), "")
        // Counts as expired only when both dates are set and the expiry has passed; a missing date
        // keeps the badge shown as valid.
        val hasBadgeExpired = completedDate != 0L && expiredDate != 0L && System.currentTimeMillis() > expiredDate

        // Set the institution logo in header
        mainInflater.findViewById<ConstraintLayout>(R.id.badgeHeaderContainer).visibility = View.VISIBLE
        val logo = sharedPref.getString(getString(R.string.institution_logo_url), "")
        if (!logo.isNullOrBlank()) {
            // NO_CACHE and NO_STORE make Picasso skip its disk cache on both read and write, so a
            // changed logo shows on the next visit.
            Picasso.get().load(logo).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(mainInflater.findViewById<ImageView>(R.id.headerImage));
        }

        // If passed temp check, add badge
        if (passedTemperatureCheck) {
            mainInflater.findViewById<ConstraintLayout>(R.id.temperatureBadge).visibility = View.VISIBLE
            val radiusDrawableTemp = GradientDrawable()
            // Rounded yellow background built in code rather than taken from a resource.
            radiusDrawableTemp.cornerRadius = 60F
            radiusDrawableTemp.setColor(Color.parseColor("#FFDD33"))
            mainInflater.findViewById<ConstraintLayout>(R.id.temperatureBadge).background = radiusDrawableTemp
        }

        // Make visible
        mainInflater.findViewById<ConstraintLayout>(R.id.badgeView).visibility = View.VISIBLE
        // hideAll just showed the slider and header; the badge screen removes them again.
        mainInflater.findViewById<ConstraintLayout>(R.id.emergencySliderBackground).visibility = View.GONE
        mainInflater.findViewById<FrameLayout>(R.id.emergencySlider).visibility = View.GONE
        mainInflater.findViewById<ConstraintLayout>(R.id.assessmentHeader).visibility = View.GONE

        // Add the timer
        val timerText = getString(R.string.assessment_badge_expired)
        // The expiry date and hasBadgeExpired are both passed in, so the timer starts with the
        // badge's current state.
        activeTimer = TimerFragment.newInstance(true, "#111111", expiredDate, hasBadgeExpired, false, timerText)
        val childFragTrans: FragmentTransaction = childFragmentManager.beginTransaction()
        childFragTrans.replace(R.id.badgeTimerSlot, activeTimer!!)
        childFragTrans.commitAllowingStateLoss()

        // Add the outline
        val titleBackground = mainInflater.findViewById<FrameLayout>(R.id.badgeTitleContainer).background as ColorDrawable
        // Both casts expect the layout to give these views a ColorDrawable and a GradientDrawable;
        // the title fill and stroke switch between the good and bad colours below.
        val borderColor = mainInflater.findViewById<ConstraintLayout>(R.id.badgeContentContainer).background as GradientDrawable
        borderColor.cornerRadius = 0F
        if (hasBadgeExpired) {
            titleBackground.color = Color.parseColor(getString(R.color.assessment_bad))
            borderColor.setStroke(6, Color.parseColor(getString(R.color.assessment_bad)));
            mainInflater.findViewById<TextView>(R.id.badge_timerExpireText).visibility = View.GONE
            // An expired badge offers only a new assessment, which restarts at the terms screen.
            mainInflater.findViewById<RelativeLayout>(R.id.takeNewAssessmentButton).visibility = View.VISIBLE
            mainInflater.findViewById<RelativeLayout>(R.id.renewBadgeButton).visibility = View.GONE
            mainInflater.findViewById<RelativeLayout>(R.id.takeNewAssessmentButton).setBackgroundColor(
                Color.parseColor(primaryColor)
            );
            mainInflater.findViewById<TextView>(R.id.takeNewAsssessmentButtonText).setTextColor(
                Color.parseColor(getString(R.color.activeButtonText)));

            // Add listener to start a new assessment
            mainInflater.findViewById<RelativeLayout>(R.id.takeNewAssessmentButton).setOnClickListener {
                viewTerms()
            }

            // Change the badge icon
            mainInflater.findViewById<TextView>(R.id.badgeIcon).text = getString(R.string.fa_user_clock)
        } else {
            titleBackground.color = Color.parseColor(getString(R.color.assessment_good))
            borderColor.setStroke(6, Color.parseColor(getString(R.color.assessment_good)));
            mainInflater.findViewById<TextView>(R.id.badge_timerExpireText).visibility = View.VISIBLE
            mainInflater.findViewById<RelativeLayout>(R.id.takeNewAssessmentButton).visibility = View.GONE

            // If it is within 1 hour of expire time, allow redo
            if ((expiredDate - System.currentTimeMillis()) <= 3_600_005) {
                // The renew button appears once at most 3,600,005 ms remain. For example, 50
                // minutes left is 3,000,000 ms, so it shows, while two hours left is 7,200,000 ms,
                // so it stays hidden.
                mainInflater.findViewById<RelativeLayout>(R.id.renewBadgeButton).visibility = View.VISIBLE
                mainInflater.findViewById<RelativeLayout>(R.id.renewBadgeButton).setOnClickListener{
                    viewTerms();
                }
            } else {
                mainInflater.findViewById<RelativeLayout>(R.id.renewBadgeButton).visibility = View.GONE
            }

            // Change the badge icon
            mainInflater.findViewById<TextView>(R.id.badgeIcon).text = getString(R.string.fa_shield_check)
        }

        mainInflater.findViewById<TextView>(R.id.badgeViewTitle).text = getString(R.string.assessment_badge, featureName)
        // The role shown prefers the loaded assessment and falls back to the saved role.
        mainInflater.findViewById<TextView>(R.id.badge_roleText).text = this.currentAssessment?.role ?: sharedPref.getString(getString(com.melrorel.campusshield.R.string.assessment_role), "")
        mainInflater.findViewById<TextView>(R.id.badge_nameText).text = fullName
        mainInflater.findViewById<TextView>(R.id.acquiredOnText).text = localizedDate.toString()
        mainInflater.findViewById<TextView>(R.id.badgeViewTitle).setTextColor(Color.parseColor(primaryColor));
        mainInflater.findViewById<TextView>(R.id.badge_roleText).setTextColor(Color.parseColor(primaryColor));
        mainInflater.findViewById<TextView>(R.id.badge_nameText).setTextColor(Color.parseColor(primaryColor));

        // Add listener to close button
        mainInflater.findViewById<TextView>(R.id.badgeCloseButton).setOnClickListener {
            // Closing the badge sends the same back request as tapping the header.
            val intent = Intent("assessment-feature-click")
            intent.putExtra("feature", "back")
            LocalBroadcastManager.getInstance(mainInflater.context).sendBroadcast(intent)
        }
    }

    /**
     * With temperatureOnly true, it records a fresh completion before the scan: completed now,
     * expiring validDurationHours later, badge and lockout off, temperature not yet passed. For
     * example, 12 valid hours add 43,200,000 ms. In both modes it then launches
     * AssessmentScannerActivity only if a check is required and not yet passed.
     */
    private fun viewQRScanner(temperatureOnly: Boolean, assessmentId: Int?) {
        val sharedPref = mainInflater.context.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        if (temperatureOnly) {
            // Persist the assessment state before the temperature check
            val completedDate = System.currentTimeMillis()
            // The hours are multiplied by a Long, so the product is computed in 64 bits.
            val expiredDate = completedDate + (this.currentAssessment!!.validDurationHours * 3_600_000L)
            val editor = sharedPref.edit()
            editor.putString(getString(R.string.assessment_role), currentRole)
            editor.putString(getString(com.melrorel.campusshield.R.string.assessment_privacy_level), this.currentAssessment!!.privacyLevel)
            editor.putBoolean(getString(R.string.assessment_has_badge), false)
            editor.putBoolean(getString(com.melrorel.campusshield.R.string.assessment_locked_out), false)
            editor.putLong(getString(com.melrorel.campusshield.R.string.assessment_completed_date), completedDate)
            editor.putLong(getString(com.melrorel.campusshield.R.string.assessment_expire_date), expiredDate)
            editor.putInt(getString(com.melrorel.campusshield.R.string.assessment_valid_duration_hours), this.currentAssessment!!.validDurationHours)
            editor.putInt(getString(com.melrorel.campusshield.R.string.assessment_lockout_duration_days), this.currentAssessment!!.lockoutDurationDays)
            editor.putString(getString(com.melrorel.campusshield.R.string.assessment_support_number), this.currentAssessment!!.supportPhone)
            editor.putString(getString(com.melrorel.campusshield.R.string.assessment_lockout_text), this.currentAssessment!!.supportText)
            editor.putBoolean(getString(R.string.assessment_temperature_check_passed), false)
            editor.putBoolean(getString(R.string.assessment_requires_temperature), this.currentAssessment!!.requireTemperatureCheck)
            editor.putBoolean(getString(R.string.assessment_requires_self_assessment), false) // skipped if at this point
            editor.apply()
        }

        // Read the temperature check state
        val requiredTemperatureCheck = sharedPref.getBoolean(mainInflater.context.getString(R.string.assessment_requires_temperature), false)
        // apply updates the in-memory preferences at once, so these reads already see the values
        // just stored.
        val passedTemperatureCheck = sharedPref.getBoolean(mainInflater.context.getString(R.string.assessment_temperature_check_passed), false)

        // If they have not passed the temperature check, view it
        if (requiredTemperatureCheck && !passedTemperatureCheck) {
            // The scanner is started from the host activity, and this method does not wait for any
            // result.
            var i = Intent(activity, AssessmentScannerActivity::class.java)
            startActivity(i)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!hasInflated) {
        }
    }

    /**
     * Replaces the default colours before any view is built. The host must implement
     * OnFragmentInteractionListener, or attachment fails with a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val appColors = AppColors(context)
        this.primaryColor = appColors.appColorPrimary
        this.emergencyColor = appColors.appColorEmergency
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the host reference lets a detached activity be collected.
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The badge receiver registered in onCreateView goes with the view.
        LocalBroadcastManager.getInstance(mainInflater.context).unregisterReceiver(mBadgeMessageReceiver)
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    /**
     * Short error snackbar coloured with the emergency constant rather than the emergencyColor set
     * in onAttach. setAction with a null listener leaves no action button.
     */
    internal fun showSnackBar(view: View, message: String) {
        val snackBar = Snackbar.make(
            view, message,
            Snackbar.LENGTH_SHORT
        ).setAction("Action", null)
        snackBar.view.setBackgroundColor(Color.parseColor(APP_COLOR_EMERGENCY))
        snackBar.show()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment AssessmentOverlayFragment.
         */
        @JvmStatic
        fun newInstance(featureName: String, isLockedOut: Boolean, isViewingBadge: Boolean) =
            AssessmentOverlayFragment().apply {
                // Arguments are kept with the fragment when it is recreated, and onCreate reads
                // them back with the same keys.
                arguments = Bundle().apply {
                    putString(FEATURE_NAME, featureName)
                    putBoolean(IS_LOCKED_OUT, isLockedOut)
                    putBoolean(IS_VIEWING_BADGE, isViewingBadge)
                }
            }
    }
}
