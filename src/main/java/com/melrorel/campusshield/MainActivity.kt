/*
 * Acts as the app's main screen: a bottom navigation bar swaps full pages into the pageFragment
 * container, while feature screens open as overlays in the featureOverlay container above them.
 * Two fields hold the shared state: currentPrimaryFragment is the page that onResume reattaches,
 * and latestOverlayFragment is what closeOverlay removes. Local broadcasts from other screens
 * drive most overlay changes. onCreate registers five receivers and onDestroy unregisters them.
 * Extras from a notification tap arrive through onNewIntent, are read in onResume and then removed
 * so a later resume does not act on them again. Each resume also refreshes colors, the logo, the
 * panic slider, the location warning, the missed-notification badge and the panic home-screen
 * widget.
 */
package com.melrorel.campusshield

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.LocationManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.featureOverlays.AssessmentOverlayFragment
import com.melrorel.campusshield.featureOverlays.BusTrackerOverlayFragment
import com.melrorel.campusshield.featureOverlays.ChatContactsOverlayFragment
import com.melrorel.campusshield.featureOverlays.MentalHealthOverlayFragment
import com.melrorel.campusshield.featureOverlays.NotificationOverlayFragment
import com.melrorel.campusshield.featureOverlays.ResourceOverlayFragment
import com.melrorel.campusshield.featureOverlays.SafetyMapOverlayFragment
import com.melrorel.campusshield.featureOverlays.SafetyTimerOverlayFragment
import com.melrorel.campusshield.featureOverlays.TipOverlayFragment
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.chatButtonEnabled
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.helpers.isUserCheckNeverAskAgain
import com.melrorel.campusshield.helpers.lightenColorBy
import com.melrorel.campusshield.main.AssessmentHomeFragment
import com.melrorel.campusshield.main.ChatFragment
import com.melrorel.campusshield.main.HomeFragment
import com.melrorel.campusshield.main.MoreFragment
import com.melrorel.campusshield.main.NotificationsFragment
import com.melrorel.campusshield.main.ProfileFragment
import com.melrorel.campusshield.features.SubmitTipActivity
import com.melrorel.campusshield.registration.RegistrationActivity
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.Notification
import com.melrorel.campusshield.repositories.NotificationRepository
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

import timber.log.Timber

/**
 * Implements the interaction-listener interfaces of the profile and chat pages and of every
 * overlay fragment; closeOverlay below is the override they can call to dismiss an overlay.
 */
class MainActivity : AppCompatActivity(),
    ProfileFragment.OnFragmentInteractionListener,
    ChatFragment.OnFragmentInteractionListener,
    TipOverlayFragment.OnFragmentInteractionListener,
    SafetyTimerOverlayFragment.OnFragmentInteractionListener,
    ResourceOverlayFragment.OnFragmentInteractionListener,
    SafetyMapOverlayFragment.OnFragmentInteractionListener,
    NotificationOverlayFragment.OnFragmentInteractionListener,
    BusTrackerOverlayFragment.OnFragmentInteractionListener,
    ChatContactsOverlayFragment.OnFragmentInteractionListener,
    AssessmentOverlayFragment.OnFragmentInteractionListener {

    /**
     * Both colors start from the compiled-in defaults and are replaced by setAppColors. onResume
     * calls that before it builds PanicSliderFragment, so the slider gets the institution's colors
     * rather than the defaults.
     */
    private var emergencyColor = APP_COLOR_EMERGENCY
    private var primaryColor = APP_COLOR_PRIMARY

    /**
     * The page fragment to show in pageFragment. onResume commits it again on every resume and
     * falls back to a new HomeFragment when it is null. onBackPressed also reads it to decide
     * whether the assessment page needs a "back" broadcast.
     */
    var currentPrimaryFragment: androidx.fragment.app.Fragment? = null
    /**
     * Counts deliveries to the feature and assessment receivers; it is only written to the debug
     * log.
     */
    var broadcastsReceived = 0
    /**
     * The most recent fragment put into featureOverlay. closeOverlay removes it but never clears
     * this field, so the value can outlive the overlay it names.
     */
    var latestOverlayFragment: androidx.fragment.app.Fragment? = null

    /**
     * Built when the activity object is constructed. Both the tip-category lookup in onResume and
     * checkMissedNotifications use it.
     */
    val apiService = MelroRelApiService.Factory.getMelroRelApi()

    /**
     * These views are looked up on first access, so none of them may be touched before
     * setContentView in onCreate. The early-finish path in onCreate returns before any of them is
     * read.
     */
    private val nav_view by lazy { findViewById<BottomNavigationView>(R.id.nav_view) }
    private val buttonChat by lazy { findViewById<FloatingActionButton>(R.id.buttonChat) }
    private val buttonChatIcon by lazy { findViewById<TextView>(R.id.buttonChatIcon) }
    private val headerImage by lazy { findViewById<ImageView>(R.id.headerImage) }
    private val featureOverlay by lazy { findViewById<View>(R.id.featureOverlay) }
    private val locationWarning by lazy { findViewById<View>(R.id.locationWarning) }
    private val locationWarningText by lazy { findViewById<TextView>(R.id.locationWarningText) }
    private val locationWarningIcon by lazy { findViewById<TextView>(R.id.locationWarningIcon) }

    /**
     * Each selected menu item gets a fresh fragment instance, so switching tabs never reuses page
     * state; an unknown item id falls back to HomeFragment.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->

        val newFragment = when(item.itemId) {
            R.id.navigation_home -> {
                HomeFragment()
            }
            R.id.navigation_notifications -> {
                NotificationsFragment()
            }
            R.id.navigation_chat -> {
                ChatFragment()
            }
            R.id.navigation_profile -> {
                ProfileFragment()
            }
            R.id.navigation_more -> {
                MoreFragment()
            }
            else -> HomeFragment()
        }
        try {
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.pageFragment, newFragment)
                commit()
            }
            currentPrimaryFragment = newFragment
            // The overlay is closed about 100 ms later on the main thread, after the page replace
            // has been committed, so selecting a tab also dismisses any open feature overlay.
            GlobalScope.launch(Dispatchers.Main) {
                delay(100)
                closeOverlay()
            }
        } catch (ex: Exception) {
            // Returning false tells BottomNavigationView not to show the item as selected when the
            // transaction throws; true at the end marks it selected.
            return@OnNavigationItemSelectedListener false
        }
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme must be set before super.onCreate so that it applies to the views inflated
        // afterward.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        // started from the launcher while the task already exists: keep the existing task instead
        if (!isTaskRoot
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action != null
            && intent.action.equals(Intent.ACTION_MAIN)) {
            finish()
            return
        }

        setContentView(R.layout.activity_main)
        createNotificationChannel()

        // Senders must use these exact action strings. "assessment-feature-click" is also sent by
        // this activity itself from onBackPressed. All five registrations are undone in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
            IntentFilter("feature-click"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mAssessmentMessageReceiver,
            IntentFilter("assessment-feature-click"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshReceiver,
            IntentFilter("refresh-settings"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mFeatureListRefreshReceiver,
            IntentFilter("refreshed-feature-list"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mMassNoteListener,
            IntentFilter("mass-note-change"))

        // This is false when the intent has no extras or the key is missing, so a plain launch
        // does not prompt for permissions.
        val fromSettings = intent?.extras?.getBoolean("requestPermissions") ?: false

        if (fromSettings) {
            val requiredPermissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
                ,Manifest.permission.CALL_PHONE
                ,Manifest.permission.WRITE_CONTACTS
                ,Manifest.permission.READ_CONTACTS
            )
            // The when in onRequestPermissionsResult matches only 11117, so the result of this
            // request goes to super only.
            ActivityCompat.requestPermissions(this
                , requiredPermissions
                , 11110)

        }

        // configure chat button based on flag
        if (!this.chatButtonEnabled()) {
            // The same show/hide block appears in onResume and in mFeatureListRefreshReceiver, so
            // the chat entry follows the flag on each resume and on each feature-list refresh.
            nav_view.menu.findItem(R.id.navigation_chat).isVisible = false
            buttonChat.hide()
            buttonChatIcon.visibility = View.GONE
        }
        else {
            nav_view.menu.findItem(R.id.navigation_chat).isVisible = true
            buttonChat.show()

            buttonChatIcon.visibility = View.VISIBLE

            // The click listeners are attached only here. The later toggles change visibility and
            // nothing else.
            buttonChat.setOnClickListener { goToChat() }
            buttonChatIcon.setOnClickListener { goToChat() }
        }
        nav_view.visibility = View.VISIBLE
    }

    /**
     * Does the same page swap as choosing the chat tab. It does not change the nav bar's selected
     * item, and any exception is swallowed, leaving the current page in place.
     */
    private fun goToChat() {
        try {
            val newFragment = ChatFragment()
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.pageFragment, newFragment)
                commit()
            }
            currentPrimaryFragment = newFragment
            GlobalScope.launch(Dispatchers.Main) {
                delay(100)
                closeOverlay()
            }
        }
        catch (e: Exception) {}
    }

    /**
     * As a singleTask activity, a running MainActivity gets later intents here; onResume then
     * reads their extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        setAppColors()

        // Extras arrive under two naming schemes, for example "notificationType" or "type", so
        // each value is read under both keys where needed.
        intent?.extras?.let {
            val notificationId = it.getInt("notificationId")

            val message = it.getString("notificationMessage")

            var notificationType = it.getString("notificationType")
            if (notificationType == null) notificationType = it.getString("type")

            // getInt returns 0 when the key is absent, so a missing category id is treated as 0.
            val categoryId = it.getInt("categoryId")
            val gotoProfile = it.getBoolean("gotoProfile", false)
            val openAssessment = it.getBoolean("openAssessment", false)
            if (notificationType == "healthAssessment" || openAssessment) {
                // Only the field changes here. The page is actually committed into pageFragment
                // further down, and the nav bar is not forced visible while this fragment is
                // current.
                this.currentPrimaryFragment = AssessmentHomeFragment()
            }
            else if (notificationType == "tipSolicitation") {
                // Runs on the main dispatcher, so startActivity can be called directly after the
                // await. A null or empty category list opens nothing.
                GlobalScope.launch(Dispatchers.Main) {
                    val tipCategories = ApiResultHandler().safeApiCall({ apiService.getTipCategoriesAsync().await() }, "Error getting tip categories")

                    if (tipCategories != null && tipCategories.isNotEmpty()) {
                        for (cat in tipCategories) {
                            // Every category whose id equals categoryId starts SubmitTipActivity,
                            // with the notification text as its call to action. When the key was
                            // absent, only a category with id 0 would match.
                            if (cat.id == categoryId) {
                                val newIntent = Intent(this@MainActivity, SubmitTipActivity::class.java)
                                newIntent.putExtra("categoryId", cat.id)
                                newIntent.putExtra("categoryName", cat.name)
                                newIntent.putExtra("callToAction", message)
                                newIntent.putExtra("isCallToAction", true)
                                startActivity(newIntent)
                            }
                        }
                    }
                }
            }
            else if (notificationType != null) {
                // The int extra is tried first. If it is 0, the string "id" is parsed instead, so
                // "42" becomes 42. A missing or non-numeric string leaves notId at 0.
                var notId = intent.getIntExtra("notificationId", 0)
                if (notId == 0) {
                    val notificationIdString = intent.getStringExtra("id")
                    try {
                        notId = notificationIdString!!.toInt()
                    }
                    catch (ex: Exception) {}
                }
                var title = intent.getStringExtra("notificationTitle")
                if (title == null) title = intent.getStringExtra("title")
                var msg = intent.getStringExtra("notificationMessage")
                if (msg == null) msg = intent.getStringExtra("message")
                // "categoryId" takes precedence, then "catId", and 0 is used when neither is
                // present.
                val catId = intent.getIntExtra("categoryId", intent.getIntExtra("catId", 0))
                var notType = intent.getStringExtra("notificationType")
                if (notType == null) notType = intent.getStringExtra("type")
                var date = intent.getStringExtra("date") ?: ""
                // A string value is used when one exists, and only "true" in any letter case
                // yields true. Bundle returns null from getStringExtra when the value is a
                // boolean, so the boolean extra is then read instead, with false as the default.
                val isSafetyPolling = intent.getStringExtra("safetyPolling")?.toBoolean() ?: intent.getBooleanExtra("safetyPolling", false)
                //May be epoch time
                val dateMillis = date.toDoubleOrNull()
                // A numeric date is taken as epoch milliseconds: the double is truncated, so
                // "1234.9" becomes 1234 ms, and the result is formatted in the device zone in LONG
                // style. Any non-numeric text, including the empty default, is shown unchanged.
                date = if (dateMillis != null) {

                    LocalDateTime.ofInstant(Instant.ofEpochMilli(dateMillis.toLong())
                        , ZoneId.systemDefault()).format(DateTimeFormatter
                        .ofLocalizedDateTime(FormatStyle.LONG)
                        .withZone(ZoneId.systemDefault())).toString()
                } else date

                // commitAllowingStateLoss lets the overlay be attached even if the state has
                // already been saved, so this transaction does not throw there.
                latestOverlayFragment =
                    NotificationOverlayFragment.newInstance(notId, title ?: "", msg ?: "", date
                        , notType ?: "", catId, isSafetyPolling).also { overlayFragment ->
                        supportFragmentManager.beginTransaction().apply {
                            replace(R.id.featureOverlay, overlayFragment)
                            commitAllowingStateLoss()
                        }
                        featureOverlay.visibility = View.VISIBLE
                    }
            }

            // This check is independent of the type branches above. If an overlay was opened there
            // as well, the delayed closeOverlay here removes it again, so gotoProfile wins.
            if (gotoProfile) {

                try {
                    val newFragment = ProfileFragment()
                    supportFragmentManager.beginTransaction().apply {
                        replace(R.id.pageFragment, newFragment)
                        commit()
                    }
                    currentPrimaryFragment = newFragment

                    GlobalScope.launch(Dispatchers.Main) {
                        delay(100)
                        closeOverlay()
                    }

                }
                catch(e: Exception) {
                }
            }

            // These extras are removed so a later onResume on the same intent does not open the
            // same overlay or screen again. Without a type key, the id, title, message, date and
            // safetyPolling keys left on the intent open nothing.
            intent.removeExtra("notificationId")
            intent.removeExtra("notificationMessage")
            intent.removeExtra("notificationType")
            intent.removeExtra("type")
            intent.removeExtra("categoryId")
            intent.removeExtra("gotoProfile")
            intent.removeExtra("openAssessment")
        }

        // Every preference read in this activity comes from this private file.
        val sharedPref = this.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // Caching is disabled for both memory and disk, so the logo is fetched again on every
        // resume. A missing or blank URL leaves the header image as it is.
        val institutionLogoUrl = sharedPref.getString(getString(R.string.institution_logo_url),"")
        if (!institutionLogoUrl.isNullOrBlank()) {
            Picasso.get().load(institutionLogoUrl)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(headerImage)
        }

        nav_view.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // The nav bar is only ever made visible here, never hidden. While the assessment page is
        // current, it keeps whatever visibility the assessment receiver last set.
        if (currentPrimaryFragment !is AssessmentHomeFragment) {
            nav_view.visibility = View.VISIBLE
        }

        // configure chat button based on flag
        if (!this.chatButtonEnabled()) {
            nav_view.menu.findItem(R.id.navigation_chat).isVisible = false
            buttonChat.hide()
            buttonChatIcon.visibility = View.GONE
        }
        else {
            nav_view.menu.findItem(R.id.navigation_chat).isVisible = true
            buttonChat.show()
            buttonChatIcon.visibility = View.VISIBLE
        }

        setAppColors()

        val liveSettingsString = sharedPref.getString(getString(R.string.institution_settings), "")
        // The slider is shown only when emergencySliderEnabled is exactly true; false and null
        // both hide it.
        val liveSettings = Store().deserializeInstitutionSettings(liveSettingsString)
        var fragment = currentPrimaryFragment
        if (fragment == null) fragment = HomeFragment()

        val sliderFragment = findViewById<View>(R.id.sliderFragment)
        // The slider replacement and the page replacement go into one transaction, so both are
        // committed together at the end.
        var fragmentTransaction = supportFragmentManager.beginTransaction()
        if (liveSettings.emergencySliderEnabled == true) {
            sliderFragment.visibility = View.VISIBLE
            fragmentTransaction.replace(R.id.sliderFragment, PanicSliderFragment.newInstance(
                false
                ,emergencyColor
                ,primaryColor))
        } else {
            sliderFragment.visibility = View.GONE
        }

        // The current page is committed again on every resume. This is also how a page chosen from
        // the extras above, such as the assessment page, reaches the screen.
        fragmentTransaction.replace(R.id.pageFragment, fragment)
        fragmentTransaction.commit()

        // The warning appears when fine location is not granted or when both location providers
        // are off. If both conditions hold, the GPS text and settings action take precedence.
        val gpsDisabled = isGpsDisabled(this@MainActivity)
        if (!isPermissionGranted(
                this@MainActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) || gpsDisabled) {
            locationWarning.visibility = View.VISIBLE

            if (gpsDisabled) {
                // Opens the system location settings so the user can turn providers on.
                locationWarning.setOnClickListener { startActivity(Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                locationWarningText.setText(getString(R.string.gps_services_warning))
            }
            else {
                locationWarning.setOnClickListener {
                    val requiredPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    // The result arrives in onRequestPermissionsResult under 11117.
                    ActivityCompat.requestPermissions(
                        this@MainActivity, requiredPermissions,
                        11117
                    )
                }
                locationWarningText.setText(getString(R.string.location_services_warning))
            }
        }
        else {
            locationWarning.visibility = View.GONE
        }

        // Both calls run on every resume, so the badge and the home-screen widget are refreshed
        // whenever the screen comes back.
        checkMissedNotifications()
        updatePanicWidget()

   }

    override fun onStart() {
        super.onStart()

        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key),
            Context.MODE_PRIVATE)

        // When the flag is missing or false, registration is started on top of this activity. This
        // activity is not finished, so it is still on the back stack behind registration.
        if (!sharedPref.getBoolean(getString(R.string.is_logged_in), false)) {
            val intent = Intent(this@MainActivity, RegistrationActivity::class.java)
            startActivity(intent)
        }

    }

    /**
     * Color.parseColor throws IllegalArgumentException on text it cannot parse, so the stored
     * color strings must be in a form it accepts. The chat button uses APP_COLOR_QUICK_CHATS when
     * that constant is non-null and the primary color otherwise.
     */
    private fun setAppColors() {

        val appColors = AppColors(this)
        emergencyColor = appColors.getAppColorEmergency()
        primaryColor = appColors.getAppColorPrimary()

        locationWarning.setBackgroundColor(lightenColorBy(Color.parseColor(primaryColor), 85f))
        locationWarningIcon.setTextColor(Color.parseColor(emergencyColor))

        buttonChat.backgroundTintList = if (APP_COLOR_QUICK_CHATS != null)
            ColorStateList.valueOf(Color.parseColor(APP_COLOR_QUICK_CHATS))
        else ColorStateList.valueOf(Color.parseColor(primaryColor))

    }

    /**
     * A count of 0 removes the badge. Any other count reuses or creates the badge and shows the
     * number in white. Callers on background threads reach it through runOnUiThread because it
     * changes views.
     */
    fun setNavBadge(unviewedCount: Int) {
        if (unviewedCount == 0) {
            nav_view.removeBadge(R.id.navigation_notifications)
        }
        else {
            val badgeDrawable: BadgeDrawable = nav_view.getOrCreateBadge(R.id.navigation_notifications)
            badgeDrawable.badgeTextColor = Color.WHITE
            badgeDrawable.number = unviewedCount
        }
    }

    private fun checkMissedNotifications() {
        // check and add any new entries to the notifications table
        GlobalScope.launch {
            val missedNotifications = ApiResultHandler().safeApiCall({ apiService.getMissedNotifications().await() }, "Error getting missed notifications")

            if (missedNotifications != null && missedNotifications.isNotEmpty()) {
                val notificationDao = AppRoomDatabase.getDatabase(this@MainActivity, this).notificationDao()
                val notificationRepository = NotificationRepository(notificationDao)

                missedNotifications.forEach {
                    // Server entries are matched by sendNotificationId, so a notification already
                    // stored is not inserted twice across resumes.
                    val note = notificationRepository.getNoteByNotificationId(it.sendNotificationId)
                    if (note == null) {
                        var timestamp = System.currentTimeMillis()
                        try {
                            // createdAt is parsed as an ISO date-time and then read as UTC; any
                            // offset in the text is dropped by LocalDateTime. If parsing fails,
                            // the error is logged and the current time is kept as the timestamp.
                            val date = LocalDateTime.parse(it.createdAt, DateTimeFormatter.ISO_DATE_TIME)
                                .atZone(ZoneOffset.UTC)
                            timestamp = date.toInstant().toEpochMilli()
                        } catch (ex: Exception) {
                            Timber.e(ex.localizedMessage)
                        }

                        // Stored with the type "massNote" and the localized mass-notification
                        // title; the body and safety-polling flag come from the server entry.
                        val notification = Notification(0,
                            0,
                            this@MainActivity.getString(R.string.mass_notification),
                            it.body,
                            "massNote",
                            null,
                            timestamp,
                            null,
                            it.sendNotificationId,
                            it.safetyPolling,
                            false)
                        notificationRepository.insert(notification)
                    }
                }
                // The badge is refreshed only when the server returned at least one entry, whether
                // or not any of them was new.
                val unviewedCount = notificationRepository.getUnviewedCount()
                runOnUiThread { setNavBadge(unviewedCount) }
            }
        }
    }

    /**
     * Callers that switch pages run this about 100 ms later. Because it uses commit, it throws if
     * the activity state has already been saved.
     */
    override fun closeOverlay() {
        if (latestOverlayFragment != null) {
            supportFragmentManager.beginTransaction().remove(latestOverlayFragment as Fragment).commit()
        }
        featureOverlay.visibility = View.GONE
    }

    /**
     * Maps the "feature" extra to an overlay fragment, and featureLabel defaults to "". An unknown
     * or missing feature yields null, and nothing is shown.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcastsReceived++
            Timber.d("broadcasts received $broadcastsReceived")
            val sharedPref = this@MainActivity?.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)

            val feature = intent.getStringExtra("feature")
            val featureLabel = intent.getStringExtra("featureLabel") ?: ""
            val newFragment = when(feature) {
                "health" -> { MentalHealthOverlayFragment() }
                "timer" -> { SafetyTimerOverlayFragment.newInstance(featureLabel) }
                "notification" -> {

                    // This path reads the "title", "message" and "date" keys as they are. Unlike
                    // onResume, it does not convert a numeric date, so the text is passed on
                    // unchanged.
                    val notificationId = intent.getIntExtra("notificationId", 0)
                    val title = intent.getStringExtra("title")
                    val message = intent.getStringExtra("message")
                    val dateSent = intent.getStringExtra("date")
                    val categoryId = intent.getIntExtra("categoryId", 0)
                    val notificationType = intent.getStringExtra("notificationType")
                    val isSafetyPolling = intent.getBooleanExtra("safetyPolling", false)
                    NotificationOverlayFragment.newInstance(
                        notificationId,
                        title ?: "",
                        message ?: "",
                        dateSent ?: "",
                        notificationType ?: "",
                        categoryId,
                        isSafetyPolling
                    )
                }
                "resource" -> { ResourceOverlayFragment.newInstance(featureLabel) }
                "map" -> { SafetyMapOverlayFragment.newInstance(featureLabel) }
                "bus" -> { BusTrackerOverlayFragment.newInstance(featureLabel) }
                "tip" -> { TipOverlayFragment.newInstance(featureLabel) }
                "chat" -> { ChatContactsOverlayFragment()}
                "assessment" -> {
                    // The assessment feature replaces the page instead of opening an overlay, so
                    // this branch yields null. Only if that transaction throws is
                    // AssessmentOverlayFragment shown as an overlay instead.
                    try {
                        val newFragment = AssessmentHomeFragment()
                        supportFragmentManager.beginTransaction().apply {
                            replace(R.id.pageFragment, newFragment)
                            commit()
                        }
                        currentPrimaryFragment = newFragment

                        null

                    } catch (ex: Exception) {
                        AssessmentOverlayFragment()
                    }
                }
                else -> { null }
            }

            if (newFragment != null) {
                latestOverlayFragment = newFragment
                supportFragmentManager.beginTransaction().apply {
                    replace(R.id.featureOverlay, newFragment)
                    commitAllowingStateLoss()
                }
                featureOverlay.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Handles navigation inside the assessment flow. "back" swaps the page to HomeFragment and
     * shows the nav bar. "assessment", "lockedOut" and "viewBadge" open AssessmentOverlayFragment
     * and hide the nav bar; "lockedOut" sets only the first flag and "viewBadge" only the second.
     * Any other value does nothing.
     */
    private val mAssessmentMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcastsReceived++
            Timber.d("broadcasts received $broadcastsReceived")
            val sharedPref = context.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)

            val feature = intent.getStringExtra("feature")
            // The label is taken from preferences rather than the broadcast, and a missing value
            // becomes "".
            val featureLabel = sharedPref.getString(getString(R.string.assessment_feature_name), "")
            var newFragment: androidx.fragment.app.Fragment? = null
            var showOverlay = true

            when (feature) {
                "back" -> {
                    showOverlay = false
                    newFragment = HomeFragment()
                }
                "assessment" -> {
                    showOverlay = true
                    newFragment = AssessmentOverlayFragment.newInstance(
                        featureLabel ?: ""
                        , false
                        , false
                    )
                }
                "lockedOut" -> {
                    showOverlay = true
                    newFragment = AssessmentOverlayFragment.newInstance(
                        featureLabel ?: ""
                        , true
                        , false
                    )
                }
                "viewBadge" -> {
                    showOverlay = true
                    newFragment = AssessmentOverlayFragment.newInstance(
                        featureLabel ?: ""
                        , false
                        , true
                    )
                }
            }

            if (newFragment != null && !showOverlay) {
                try {
                    supportFragmentManager.beginTransaction().apply {
                        replace(R.id.pageFragment, newFragment)
                        commit()
                    }
                    currentPrimaryFragment = newFragment

                    // After the home page is committed, the assessment overlay is removed about
                    // 100 ms later.
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(100)
                        closeOverlay()
                    }
                }
                catch (ex: Exception) {}

                nav_view.visibility = View.VISIBLE
            }
            else if (newFragment != null && showOverlay) {
                latestOverlayFragment = newFragment
                supportFragmentManager.beginTransaction().apply {
                    replace(R.id.featureOverlay, newFragment)
                    commitAllowingStateLoss()
                }
                featureOverlay.visibility = View.VISIBLE
                nav_view.visibility = View.GONE
            }
        }
    }

    /**
     * Restarts the activity with the same intent so that every setting is applied from scratch.
     * onResume has already removed the extras it acts on, so the restart does not reopen the same
     * overlay or screen.
     */
    private val mRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val intent = this@MainActivity.intent
            finish()
            startActivity(intent)
        }
    }

    /**
     * Shows or hides the chat entries again when the feature list changes. The click listeners set
     * in onCreate are left as they are.
     */
    private val mFeatureListRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (!context.chatButtonEnabled()) {
                nav_view.menu.findItem(R.id.navigation_chat).isVisible = false
                buttonChat.hide()
                buttonChatIcon.visibility = View.GONE
            }
            else {
                nav_view.menu.findItem(R.id.navigation_chat).isVisible = true
                buttonChat.show()
                buttonChatIcon.visibility = View.VISIBLE
            }
        }
    }

    private val mMassNoteListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // The unviewed count is read on a background dispatcher, and the badge is then updated
            // on the main thread.
            GlobalScope.launch { // refresh the unviewed notifications badge
                val notificationDao = AppRoomDatabase.getDatabase(this@MainActivity, this).notificationDao()
                val notificationRepository = NotificationRepository(notificationDao)
                val unviewedCount = notificationRepository.getUnviewedCount()
                runOnUiThread { setNavBadge(unviewedCount) }
            }

            val fragment = currentPrimaryFragment

            // Matched by simple class name. When the notifications page is showing, a fresh
            // instance replaces it so that the list is loaded again with the new entry.
            if (fragment != null && fragment.javaClass.simpleName == "NotificationsFragment") {
                val newFragment = NotificationsFragment()
                supportFragmentManager.beginTransaction().apply {
                    replace(R.id.pageFragment, newFragment)
                    commitAllowingStateLoss()
                }
                currentPrimaryFragment = newFragment
            }
        }
    }

    /**
     * The nav bar is always shown first. With an overlay open, back only hides its container; the
     * overlay fragment itself stays attached.
     */
    override fun onBackPressed() {
        nav_view.visibility = View.VISIBLE
        if (featureOverlay.visibility == View.VISIBLE)  {
            featureOverlay.visibility = View.GONE

            // An assessment overlay over the assessment page sends "back" to
            // mAssessmentMessageReceiver, which swaps the page to HomeFragment.
            if (currentPrimaryFragment is AssessmentHomeFragment && latestOverlayFragment is AssessmentOverlayFragment) {
                val intent = Intent("assessment-feature-click")
                intent.putExtra("feature", "back")
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }
        }
        else {
            super.onBackPressed()
        }
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.primary_notification_channel_name)
            val description = getString(R.string.primary_notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Android keeps the importance and sound a channel was first created with, so running
            // this on every onCreate does not change those settings on later runs.
            val channel = NotificationChannel(PRIMARY_NOTIFICATION_CHANNEL_ID, name, importance).apply {
                this.description = description
            }

            val priorityAlertSound: Uri =
                android.net.Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.misc_90s_ringtone_13517);

            val priorityNotificationName = getString(R.string.priority_notification_channel_name)
            val priorityNotificationDescription = getString(R.string.priority_notification_channel_description)
            val priorityImportance = NotificationManager.IMPORTANCE_HIGH
            val priorityChannel = NotificationChannel(PRIORITY_NOTIFICATION_CHANNEL_ID, priorityNotificationName, priorityImportance).apply {
                this.description = priorityNotificationDescription
                enableLights(true)
                setSound(priorityAlertSound, AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build())
            }

            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            notificationManager.createNotificationChannel(priorityChannel)
        }
    }

    /**
     * Only 11117, the request from the location warning, is handled here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            11117 -> {
                Timber.d("request code: ${requestCode}")
                if (isPermissionGranted(
                        this@MainActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )) {
                    Timber.d("permission has been granted")
                }
                else {
                    // If the user denied the permission and chose not to be asked again, the app's
                    // system settings page is opened, where the permission can still be granted by
                    // hand.
                    if (isUserCheckNeverAskAgain(this)) {
                        Timber.d("user requested never to be asked again")
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", this@MainActivity.packageName, null)
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        this@MainActivity.startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Sends an explicit widget-update broadcast to PanicWidget listing all of its placed widget
     * ids, so each one redraws. Any failure is logged and otherwise ignored.
     */
    private fun updatePanicWidget() {
        try {
            val intent = Intent(this, PanicWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val ids = AppWidgetManager.getInstance(application)
                .getAppWidgetIds(ComponentName(application, PanicWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            sendBroadcast(intent)
        } catch (ex: Exception) {
            Timber.e("ERROR updating widget")
        }

    }

    /**
     * Returns true only when both the GPS and the network providers are off. A provider query that
     * throws counts as off, so GPS off with network on gives false.
     */
    fun isGpsDisabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // getting GPS status
        var isDisabled = !(try { locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) } catch (e: Exception) {false})
        // getting network status
        isDisabled = isDisabled && !(try { locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) } catch (e: Exception) {false})
        return isDisabled
    }

    override fun onDestroy() {
        super.onDestroy()

        // Each receiver registered in onCreate is unregistered here, so none can reach this
        // activity's views after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAssessmentMessageReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFeatureListRefreshReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMassNoteListener)
    }

}
