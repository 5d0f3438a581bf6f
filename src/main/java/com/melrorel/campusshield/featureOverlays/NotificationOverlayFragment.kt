/*
 * Shows a full-screen overlay for one received notification: its title, date and an HTML message
 * with tappable links, plus an optional tip reply button, an emergency slider and a safety poll.
 * newInstance packs the values into arguments, onCreate unpacks them, onCreateView builds the view
 * and starts the poll checks in the background, and onStart records the note as viewed both
 * locally and on the server. For a polling note the fragment opens a hub connection, asks the API
 * whether the poll is active and what this user already answered, and then buildSafetyPollingView
 * shows answer buttons, the saved answer or a closed notice. Pressing an answer reads the last
 * known location and sends the answer over the hub, and a NoteArchived hub message switches the
 * view to closed.
 */
package com.melrorel.campusshield.featureOverlays

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.microsoft.signalr.Action1
import com.microsoft.signalr.HubConnectionState
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.App
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.features.SubmitTipActivity
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.addHrefTags
import com.melrorel.campusshield.helpers.dpToPixels
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.models.CurrentSafetyPollingStatus
import com.melrorel.campusshield.models.InstitutionSettings
import com.melrorel.campusshield.models.IsPollActive
import com.melrorel.campusshield.models.MassNoteReceipt
import com.melrorel.campusshield.models.SafetyPollingResponse
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.NotificationRepository
import com.melrorel.campusshield.services.SignalRService
import com.squareup.moshi.Moshi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bundle keys that newInstance writes and onCreate reads. Both sides must use the same key for
 * each value.
 */
private const val ARG_NOTIFICATION_ID = "notificationId"
private const val ARG_TITLE = "title"
private const val ARG_MESSAGE = "message"
private const val ARG_DATE = "date"
private const val ARG_TYPE = "type"
private const val ARG_CATEGORY_ID = "categoryId"
private const val ARG_SAFETY_POLL = "safetyPolling"

/**
 * Answer values sent as the poll status. safetyPollingStatusUpdate compares the server's saved
 * status against them.
 */
private const val SAFE_RESPONSE = "safe"
private const val UNSAFE_RESPONSE = "unsafe"
/**
 * Request code sent with the fine-location permission request made by the share-location checkbox.
 */
private const val LOCATION_PERMISSION_REQUEST_CODE = 11117

class NotificationOverlayFragment : Fragment() {
    /**
     * Filled from arguments in onCreate. notificationId and categoryId are read with getInt, so
     * once arguments exist a missing key gives 0, not null.
     */
    private var notificationId: Int? = null
    private var title: String? = null
    private var message: String? = null
    private var date: String? = null
    private var type: String? = null
    private var categoryId: Int? = null

    /**
     * Set in onCreateView. onStart and submitResponse read it later, so they rely on the view
     * having been created first.
     */
    private lateinit var thisContext: Context
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var institutionSettings: InstitutionSettings
    /**
     * When true, onCreateView runs the poll checks. When false, the poll section is hidden.
     */
    private var safetyPolling = false
    /**
     * Root view kept so that code running later from callbacks can find its children. This
     * includes buildSafetyPollingView, safetyPollingStatusUpdate and the hub handler.
     */
    private lateinit var notificationView: View
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var hasReceivedLocation: Boolean = false
    /**
     * Written by checkLocationAndSubmit just before submitResponse reads them. Both stay null when
     * no location was available.
     */
    private var lat: Double? = null
    private var lng: Double? = null

    /**
     * Each fragment instance has its own hub service. onCreateView opens it only for polling
     * notes, and onDetach closes it.
     */
    internal var signalRService = SignalRService("mass")
    private val apiService = MelroRelApiService.getMelroRelApi()
    /**
     * These are defaults only. onAttach replaces them with AppColors values, and onAttach runs
     * before onCreateView uses them for the header, slider and poll texts.
     */
    private var primaryColor = APP_COLOR_PRIMARY
    private var emergencyColor = APP_COLOR_EMERGENCY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            notificationId = it.getInt(ARG_NOTIFICATION_ID)
            title = it.getString(ARG_TITLE)
            message = it.getString(ARG_MESSAGE)
            date = it.getString(ARG_DATE)
            type = it.getString(ARG_TYPE)
            categoryId = it.getInt(ARG_CATEGORY_ID)
            safetyPolling = it.getBoolean(ARG_SAFETY_POLL)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_notification_overlay, container, false)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(inflater.context)
        notificationView = view
        thisContext = inflater.context

        val sharedPref = thisContext.getSharedPreferences(
            thisContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )

        // Settings are read from shared preferences each time the view is created. The institution
        // id, name and slider flag used below come from this value.
        val institutionSettingsString = sharedPref.getString(thisContext.getString(R.string.institution_settings), "")

        institutionSettings =
            Store().deserializeInstitutionSettings(institutionSettingsString)

        (view.findViewById<ConstraintLayout>(R.id.headerNotificationOverlay)).setBackgroundColor(Color.parseColor(primaryColor))

        // The close button only notifies the host. The host decides how to remove the overlay.
        view.findViewById<TextView>(R.id.closeNotificationOverlay).setOnClickListener {
            listener?.closeOverlay()
        }

        // The reply button appears only for notes whose type is exactly "tipSolicitation".
        view.findViewById<Button>(R.id.reply).visibility = if(type == "tipSolicitation") View.VISIBLE else View.GONE
        view.findViewById<Button>(R.id.reply).setOnClickListener {
            // Runs on the main dispatcher, so the isAdded check and startActivity run on the UI
            // thread. The network call suspends inside safeApiCall.
            GlobalScope.launch(Dispatchers.Main) {
                val tipCategories = ApiResultHandler().safeApiCall(
                    { apiService.getTipCategoriesAsync().await() },
                    "Error getting institution lists"
                )

                // A failed or empty category fetch does nothing, so the tip form is never opened,
                // and nor does an answer that comes after the overlay was closed.
                // An activity is started for every category whose id equals categoryId. A
                // categoryId of 0 matches only a category whose id is actually 0.
                if (isAdded && tipCategories != null && tipCategories.count() > 0) {
                    for (index in 0 until tipCategories.count()) {
                        val item = tipCategories[index]
                        // open the tip form for the category this notification asks about
                        if(item.id == categoryId) {
                            val intent = Intent(context, SubmitTipActivity::class.java).apply {
                                putExtra("categoryId", item.id)
                                putExtra("categoryName", item.name)
                                putExtra("callToAction", message)
                                putExtra("isCallToAction", true)
                            }
                            startActivity(intent)
                        }
                    }
                }
            }
        }
        if(safetyPolling) {
            // The hub connection is opened before the poll checks run, which wait for it before
            // buildSafetyPollingView subscribes to the note.
            signalRService.openConnection()
            // An empty string is used when no email is stored. This email identifies the user when
            // the current poll status is fetched.
            val userEmail = sharedPref?.getString(getString(R.string.email), "") ?: "Unknown"

            // Runs off the main thread on the default dispatcher. buildSafetyPollingView moves its
            // own work to the UI thread.
            GlobalScope.launch {

                // If the call fails, the poll is treated as inactive, so the section shows the
                // closed notice.
                val isPollActive : IsPollActive = ApiResultHandler().safeApiCall(
                    { apiService.isPollActiveAsync(institutionSettings.institutionId, notificationId ?: 0).await() },
                    "Error determining if poll is active"
                ) ?: IsPollActive(false)

                // If the lookup fails, the status becomes "unknown". On an active poll this shows
                // the answer buttons, as if the user had not yet answered.
                val currentStatus : CurrentSafetyPollingStatus = ApiResultHandler().safeApiCall(
                    { apiService.getPollingResultAsync(notificationId ?: 0, userEmail).await() },
                    "Error getting users current poll status"
                ) ?: CurrentSafetyPollingStatus("unknown")

                // An active poll subscribes to the note over the hub, so the connection is awaited
                // first, as PanicService awaits it: its state is checked every 500 ms, giving up
                // after about 4.5 seconds.
                var attempts = 0
                // attempts++ compares before it increments, so values 0 through 8 pass: at most 9
                // waits of 500 ms. An inactive poll skips the loop entirely. If the hub never
                // connects, the view is still built, and a failing subscribe is only logged.
                while (isPollActive.isActive && attempts++ < 9 &&
                    signalRService.hubConnection.connectionState != HubConnectionState.CONNECTED) {
                    delay(500)
                }

                // Always called once both lookups finish, even when one of them failed.
                buildSafetyPollingView(isPollActive, currentStatus)
            }
        }else {
            view.findViewById<ConstraintLayout>(R.id.safetyPolling).visibility = View.GONE
        }
        // The tagged text is parsed as HTML below. The plain-text assignment on the next line is
        // overwritten straight away on both branches.
        message = message?.addHrefTags()
        view.findViewById<TextView>(R.id.notificationMessage).text = message
        // The flags overload of fromHtml needs API 24 (N). Older devices use the single-argument
        // form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            view.findViewById<TextView>(R.id.notificationMessage).text = Html.fromHtml(
                message,
                Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            view.findViewById<TextView>(R.id.notificationMessage).text = Html.fromHtml(message)
        }
        // Without LinkMovementMethod, the anchors produced by fromHtml would display but not
        // respond to taps.
        view.findViewById<TextView>(R.id.notificationMessage).movementMethod = LinkMovementMethod.getInstance()

        view.findViewById<TextView>(R.id.notificationTitle).text = title
        view.findViewById<TextView>(R.id.notificationDate).text = date

        // With the slider enabled, a PanicSliderFragment fills the emergencySlider container, the
        // close text takes the primary color and the header moves down 8 dp. Otherwise the close
        // text is white and the header margin is 0.
        if(institutionSettings.emergencySliderEnabled) {
            //show the emergency slider
            view.findViewById<FrameLayout>(R.id.emergencySlider).visibility = View.VISIBLE

            val childFragmentTransaction = childFragmentManager.beginTransaction()
            // replace swaps out any fragment already in the container, such as one the child
            // fragment manager restored, so only one slider is present.
            childFragmentTransaction.replace(R.id.emergencySlider, PanicSliderFragment.newInstance(false, emergencyColor, primaryColor)).commit()

            view.findViewById<TextView>(R.id.closeNotificationOverlay).setTextColor(Color.parseColor(primaryColor))
            val layoutParams = view.findViewById<ConstraintLayout>(R.id.headerNotificationOverlay).layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = dpToPixels(context, 8f)
            view.findViewById<ConstraintLayout>(R.id.headerNotificationOverlay).layoutParams = layoutParams
        }else{
            //hide the emergency slider
            view.findViewById<FrameLayout>(R.id.emergencySlider).visibility = View.GONE
            view.findViewById<TextView>(R.id.closeNotificationOverlay).setTextColor(Color.parseColor("#FFFFFF"))
            val layoutParams = view.findViewById<ConstraintLayout>(R.id.headerNotificationOverlay).layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = dpToPixels(context, 0f)
            view.findViewById<ConstraintLayout>(R.id.headerNotificationOverlay).layoutParams = layoutParams
        }

        return view
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so returning to the overlay marks the note viewed again, resends
        // the receipt and rebroadcasts.
        acknowledgeReceipt(thisContext)
    }

    private fun acknowledgeReceipt(context: Context) {
        // GlobalScope is not tied to the fragment, so the receipt work keeps running after the
        // overlay closes.
        GlobalScope.launch {
            // update our database saying we've received it
            val massNotificationDao = AppRoomDatabase.getDatabase(context, this)
                .notificationDao()
            val notificationRepo = NotificationRepository(massNotificationDao)

            if (notificationId != null) {
                // The local row is found by the server notification id and then marked viewed by
                // its own row id. Nothing happens when no row matches.
                notificationRepo.getNoteByNotificationId(notificationId!!)?.let { notificationRepo.setAsViewed(it.id) }
            }

            // send a request to the API saying the user has received this message
            val receipt = MassNoteReceipt(notificationId ?: 0)
            // safeApiCall handles failure with the given message. The broadcast below is sent
            // whether or not the call succeeds.
            ApiResultHandler().safeApiCall(
                { apiService.receivedPushNoteAsync(receipt).await() },
                "Error sending mass receipt"
            )

            // broadcast an update for a mass note
            val broadcastIntent = Intent("mass-note-change")
            // Only receivers registered with LocalBroadcastManager in this process get this
            // intent.
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)

        }
    }

    /**
     * Called from the poll coroutine and from the NoteArchived handler, both off the main thread,
     * so the work is posted to the UI thread. If the fragment has no activity, nothing runs. The
     * outcome is one of three: answer buttons (active poll, status unknown), the saved answer
     * (active poll, known status) or the closed notice (anything else).
     */
    internal fun buildSafetyPollingView(isPollActive: IsPollActive, currentStatus: CurrentSafetyPollingStatus) {
        this.activity?.runOnUiThread {

            notificationView.findViewById<ConstraintLayout>(R.id.safetyPolling).visibility = View.VISIBLE
            notificationView.findViewById<View>(R.id.safetyPollingBottomDivider).visibility = View.VISIBLE

            //when the note is an active polling note, subscribe to the note so when it is
            //archived, the archived message is sent
            if (isPollActive.isActive) {
                // The NoteArchived handler is registered before the subscribe message is sent.
                // Archiving calls this method with an inactive poll, so that path does not
                // register the handler again.
                setListenersForHub()
                val moshi = Moshi.Builder().build()
                val notificationIdAdapter = moshi.adapter(Int::class.java)
                // Moshi writes the Int as a JSON number string, for example 42 becomes "42". That
                // string is the argument sent to the hub.
                val serializedNotificationId = notificationIdAdapter.toJson(notificationId)

                try {
                    signalRService.hubConnection.send("SubscribeToMobileNote", serializedNotificationId)

                    Log.d("SafetyPolling", "Successfully subscribed to sendnote-$notificationId signalR group")
                } catch (exception: Exception) {
                    Log.d(
                        "SafetyPolling",
                        "Exception when subscribing to safety polling mass note (sendId:$notificationId) ${exception.message}"
                    )
                }
            }

            // The answer buttons appear only when the poll is open and the server has no answer
            // from this user.
            if (isPollActive.isActive && currentStatus.status == "unknown") {

                notificationView.findViewById<ConstraintLayout>(R.id.safetyPolling).visibility = View.VISIBLE
                notificationView.findViewById<TextView>(R.id.safetyPollingHeader).visibility = View.VISIBLE

                // The share-location checkbox appears only while fine location is not yet granted.
                // Tapping it asks for the permission.
                if (isPermissionGranted( App.applicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    notificationView.findViewById<AppCompatCheckBox>(R.id.safetyPollingShareLocationCheckbox).visibility = View.GONE
                } else {
                    notificationView.findViewById<AppCompatCheckBox>(R.id.safetyPollingShareLocationCheckbox).visibility = View.VISIBLE
                }

                notificationView.findViewById<AppCompatCheckBox>(R.id.safetyPollingShareLocationCheckbox).setOnClickListener {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
                }

                notificationView.findViewById<RelativeLayout>(R.id.imSafeButton).setOnClickListener {
                    sendResponse(SAFE_RESPONSE)
                }

                notificationView.findViewById<RelativeLayout>(R.id.imNotSafeButton).setOnClickListener {
                    sendResponse(UNSAFE_RESPONSE)
                }

                notificationView.findViewById<RelativeLayout>(R.id.imSafeButton).visibility = View.VISIBLE
                notificationView.findViewById<RelativeLayout>(R.id.imNotSafeButton).visibility = View.VISIBLE

                // The header is the institution prompt in grey, followed by a space and the safe
                // word in the primary color and bold. The space is part of the second span, so it
                // takes that styling.
                val statusBuilder = SpannableStringBuilder()

                val safetyPollingTitle = SpannableString(
                    getString(R.string.im_ok_header, institutionSettings.institutionName)
                )
                safetyPollingTitle.setSpan(
                    ForegroundColorSpan(Color.parseColor("#808080")),
                    0,
                    safetyPollingTitle.length,
                    0
                )

                statusBuilder.append(safetyPollingTitle)

                val safeword = SpannableString(" " + getString(R.string.im_ok_header_safeword))
                safeword.setSpan(
                    ForegroundColorSpan(Color.parseColor(primaryColor)),
                    0,
                    safeword.length,
                    0
                )
                safeword.setSpan(StyleSpan(Typeface.BOLD), 0, safeword.length, 0)

                statusBuilder.append(safeword)

                notificationView.findViewById<TextView>(R.id.safetyPollingHeader)
                    .setText(statusBuilder, TextView.BufferType.SPANNABLE)
            } else if (isPollActive.isActive && currentStatus.status != "unknown") {
                // poll is active but the user has already submitted a response.

                safetyPollingStatusUpdate(currentStatus.status)

            } else {

                // Reached for an inactive poll and after NoteArchived. Every poll control is
                // hidden, and only the closed header stays visible.
                notificationView.findViewById<RelativeLayout>(R.id.imSafeButton).visibility = View.GONE
                notificationView.findViewById<RelativeLayout>(R.id.imNotSafeButton).visibility = View.GONE
                notificationView.findViewById<TextView>(R.id.safetyPollingHeader).visibility = View.GONE
                notificationView.findViewById<TextView>(R.id.safetyPollingFeedbackText).visibility = View.GONE
                notificationView.findViewById<TextView>(R.id.safetyPollingFeedbackIcon).visibility = View.GONE
                notificationView.findViewById<RelativeLayout>(R.id.changeStatusButton).visibility = View.GONE
                notificationView.findViewById<AppCompatCheckBox>(R.id.safetyPollingShareLocationCheckbox).visibility = View.GONE
                notificationView.findViewById<TextView>(R.id.safetyPollingClosedHeader).visibility = View.VISIBLE

            }
        }
    }

    /**
     * Entry point for both answer buttons and the change-status button.
     */
    internal fun sendResponse(status: String) {
        // A response is submitted once the last-location lookup ends. The location may be null,
        // or the lookup may fail, and then lat and lng are sent as null.
        checkLocationAndSubmit(status)
    }

    /**
     * Called from the location task's completion listener, which Tasks runs on the main thread by
     * default. That lets safetyPollingStatusUpdate change views directly.
     */
    private fun submitResponse(status: String) {
        // send the user's safety polling response over the hub
        val sharedPref = thisContext.getSharedPreferences(
            getString(R.string.preference_file_key),
            Context.MODE_PRIVATE
        )

        val userEmail = sharedPref?.getString(getString(R.string.email), "") ?: "Unknown"
        val userName = sharedPref?.getString(getString(R.string.full_name), "") ?: ""
        val userPhone = sharedPref?.getString(getString(R.string.phone), "") ?: ""

        // Longitude is passed before latitude, following the constructor order used here. A null
        // notificationId is sent as 0.
        val safetyPollingResponse =
            SafetyPollingResponse(notificationId ?: 0, lng, lat, userName, userEmail, userPhone, status)

        val moshi = Moshi.Builder().build()
        val responseAdapter = moshi.adapter(SafetyPollingResponse::class.java)
        val serializedSafetyPollingResponse = responseAdapter.toJson(safetyPollingResponse)

        // The shown status changes only when send does not throw. If it throws, the answer buttons
        // stay as they were so the user can try again.
        var success = true

        try {
            signalRService.hubConnection.send("SubmitSafetyPollingResponse", serializedSafetyPollingResponse)
        } catch (exception: Exception) {
            Log.d("SafetyPolling", "Exception when submitting safety polling response '$status' ${exception.message}")
            success = false
        }

        if (success) {
            safetyPollingStatusUpdate(status)
        }
    }

    /**
     * Both safe and unsafe hide the prompt and buttons and show the feedback icon and text. Any
     * other status changes nothing here.
     */
    internal fun safetyPollingStatusUpdate(newStatus: String) {

        if (newStatus == SAFE_RESPONSE || newStatus == UNSAFE_RESPONSE) {
            notificationView.findViewById<AppCompatCheckBox>(R.id.safetyPollingShareLocationCheckbox).visibility = View.GONE
            notificationView.findViewById<TextView>(R.id.safetyPollingHeader).visibility = View.GONE
            notificationView.findViewById<RelativeLayout>(R.id.changeStatusButton).visibility = View.GONE
            notificationView.findViewById<RelativeLayout>(R.id.imSafeButton).visibility = View.GONE
            notificationView.findViewById<RelativeLayout>(R.id.imNotSafeButton).visibility = View.GONE
            notificationView.findViewById<TextView>(R.id.safetyPollingFeedbackIcon).visibility = View.VISIBLE
            notificationView.findViewById<TextView>(R.id.safetyPollingFeedbackText).visibility = View.VISIBLE
        }

        // if the user marked as safe, update the UI and allow user to change status
        when {
            // A safe answer shows the thanks and warning as plain text with a check icon. It also
            // offers the change button, which resends the answer as unsafe. No change button is
            // shown after an unsafe answer.
            newStatus == SAFE_RESPONSE -> {

                val thanksText = getString(R.string.im_safe_response_thanks)
                val warningText = getString(R.string.im_safe_response_warning)

                notificationView.findViewById<TextView>(R.id.safetyPollingFeedbackText).text = "$thanksText $warningText"

                notificationView.findViewById<RelativeLayout>(R.id.changeStatusButton).visibility = View.VISIBLE

                // The icon is a TextView, so the glyph comes from a string resource rather than an
                // image.
                notificationView.findViewById<TextView>(R.id.safetyPollingFeedbackIcon).text =
                    getString(R.string.fa_check_circle)

                notificationView.findViewById<RelativeLayout>(R.id.changeStatusButton).setOnClickListener {
                    sendResponse(UNSAFE_RESPONSE)
                }
            }
            newStatus == UNSAFE_RESPONSE -> {

                notificationView.findViewById<TextView>(R.id.safetyPollingFeedbackIcon).text =
                    getString(R.string.fa_exclamation_triangle)

                // let user know message has been sent
                val statusBuilder = SpannableStringBuilder()

                // An unsafe answer uses the same two strings as a safe one, but the warning is
                // shown bold in the emergency color, after a grey thanks line.
                val isNotOkText = SpannableString(getString(R.string.im_safe_response_thanks))
                isNotOkText.setSpan(
                    ForegroundColorSpan(Color.parseColor("#808080")),
                    0,
                    isNotOkText.length,
                    0
                )

                statusBuilder.append(isNotOkText)

                val isNotOkWarning = SpannableString(" " + getString(R.string.im_safe_response_warning))
                isNotOkWarning.setSpan(
                    ForegroundColorSpan(Color.parseColor(emergencyColor)),
                    0,
                    isNotOkWarning.length,
                    0
                )
                isNotOkWarning.setSpan(StyleSpan(Typeface.BOLD), 0, isNotOkWarning.length, 0)

                statusBuilder.append(isNotOkWarning)

                notificationView.findViewById<TextView>(R.id.safetyPollingFeedbackText)
                    .setText(statusBuilder, TextView.BufferType.SPANNABLE)
            }
        }
    }

    private fun checkLocationAndSubmit(status: String) {
        // lastLocation returns the cached last fix without requesting a new one, so it can be
        // null.
        fusedLocationClient.lastLocation
            .addOnCompleteListener { task ->
                val location: Location? = if (task.isSuccessful) task.result else null

                lat = location?.latitude
                lng = location?.longitude

                Log.d(
                    "SafetyPolling",
                    "Check Location: ${location?.latitude} ${location?.longitude} ${location?.accuracy}"
                )

                submitResponse(status)
            }
    }

    internal fun setListenersForHub() {

        // The hub sends the archived note id as a String. It is compared after parsing, and a
        // value that is not a number is logged and ignored.
        signalRService.hubConnection.on("NoteArchived", { massNoteId: String ->
            try {

                // For example, "42" parses to 42. If that equals notificationId, the view switches
                // to closed, and any other id is ignored.
                if (notificationId == Integer.parseInt(massNoteId)) {
                    Log.d( "Safety Polling",
                        "Safety Polling mass note was ARCHIVED while user was viewing.  NoteId: $massNoteId")

                    // Passing an inactive poll sends buildSafetyPollingView into its closed
                    // branch. The "closed" status is not read on that branch.
                    buildSafetyPollingView(IsPollActive(false), CurrentSafetyPollingStatus("closed"))
                }
            } catch (e: NumberFormatException) {
                Log.d( "Safety Polling","ERROR: Server did not send correct value with NoteArchived")
            }
        }, String::class.java)

    }
    
    /**
     * Colors are loaded here so they are ready before onCreateView. A host that does not implement
     * OnFragmentInteractionListener makes attach throw.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        val appColor = AppColors(context)
        primaryColor = appColor.appColorPrimary
        emergencyColor = appColor.appColorEmergency

        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * The hub connection is closed on detach whether or not this note opened it.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
        signalRService.closeConnection()
    }

    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    /**
     * A null categoryId is stored as 0, so onCreate reads it back as 0.
     */
    companion object {
        @JvmStatic
        fun newInstance(
            notificationId: Int,
            title: String,
            message: String,
            date: String,
            type: String,
            categoryId: Int?,
            safetyPolling: Boolean
        ) =
            NotificationOverlayFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_NOTIFICATION_ID, notificationId)
                    putString(ARG_TITLE, title)
                    putString(ARG_MESSAGE, message)
                    putString(ARG_DATE, date)
                    putString(ARG_TYPE, type)
                    putBoolean(ARG_SAFETY_POLL, safetyPolling)
                    putInt(ARG_CATEGORY_ID, categoryId ?: 0)
                }
            }
    }
}
