/*
 * Application singleton that sets up third-party libraries, keeps a Bluetooth button service in
 * step with the adapter state, and holds app-wide flags that pull the panic or safety-timer screen
 * back to the front. onCreate wires the Flic listener, then either starts the service or posts a
 * warning when paired buttons exist. It then migrates a legacy login, fetches institution
 * settings, reconnects Flic 2 buttons and registers itself for activity lifecycle callbacks.
 * activePanic and activeSafetyTimer are read on every activity resume, and
 * isBluetoothServiceRunning guards the start and stop helpers. One named shared-preferences file
 * carries the auth token, institution id, cached settings and contact id between these methods,
 * and a local "refresh-settings" broadcast announces changed settings.
 */
package com.melrorel.campusshield

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.os.ConfigurationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication

import com.google.firebase.FirebaseApp
import com.jakewharton.threetenabp.AndroidThreeTen
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.bluetooth.BpbFailTest
import com.melrorel.campusshield.bluetooth.BpbScanner
import com.melrorel.campusshield.bluetooth.BpbSuccessTest
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.features.SafetyTimerActivity
import com.melrorel.campusshield.helpers.contactExists
import com.melrorel.campusshield.helpers.getContactPhoneNumbers
import com.melrorel.campusshield.helpers.insertContact
import com.melrorel.campusshield.helpers.isAppOnForeground
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.helpers.updateContact
import com.melrorel.campusshield.helpers.NotificationPublisher
import com.melrorel.campusshield.models.CheckInParams
import com.melrorel.campusshield.models.InstitutionSettings
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.services.BluetoothService
import com.melrorel.campusshield.services.PanicService

import io.flic.flic2libandroid.Flic2Manager
import io.flic.poiclib.FlicManager
import io.flic.poiclib.FlicManagerListener

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Acts both as the process-wide Application and as its own ActivityLifecycleCallbacks, so the
 * state fields below are seen by every activity transition.
 */
class App : MultiDexApplication(), Application.ActivityLifecycleCallbacks {

    //receiver for device boot up
    class BootUpReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    //receiver for app updates
    class UpdateReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    companion object {
        /**
         * Assigned from the constructor, so it is non-null once the platform has created the
         * Application.
         */
        private var instance: App? = null
        /**
         * Casts without a null check; calling it before the Application is constructed throws
         * instead of returning null.
         */
        fun applicationContext() : App = instance as App
    }

    /**
     * Read in onActivityResumed: while true, any resumed activity other than EmergencyActivity
     * causes EmergencyActivity to be started again.
     */
    var activePanic = false
    /**
     * Works like activePanic but for SafetyTimerActivity; both flags are checked independently on
     * each resume.
     */
    var activeSafetyTimer = false
    /**
     * True after toggleOnBluetoothService issues a start and false after toggleOffBluetoothService
     * issues a stop; both methods read it first and return early when it already matches.
     */
    var isBluetoothServiceRunning = false
    var cancelByPanic = false
    /**
     * Cleared on every pause and recomputed on every resume, so it is true only while BpbScanner,
     * BpbSuccessTest or BpbFailTest is in front.
     */
    var isBluetoothTutorialMode = false

    /**
     * Runs during construction, before onCreate, so applicationContext() is already usable inside
     * onCreate and the listener callbacks.
     */
    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        Timber.tag("App")

        //initialize ThreeTenABP
        AndroidThreeTen.init(this)

        //Init Flic Libraries
        Flic2Manager.initAndGetInstance(this, Handler())
        FlicManager.init(this, "YOUR_FLIC_APP_ID", "YOUR_FLIC_APP_SECRET")
        FlicManager.getManager().setEventListener(object : FlicManagerListener{
            override fun onStartScanFailed(): Boolean {
                return true
            }

            override fun onBdAddrRangeSyncFailed() {
            }

            override fun onBluetoothStateChange(bluetoothState: Int) {
                val manager = FlicManager.getManager()
                // Counts paired buttons of both generations together; for example, 2 legacy
                // buttons and 1 Flic 2 button give 3, and any total above 0 means the service is
                // wanted.
                val buttonCount = manager.knownButtons.size + Flic2Manager.getInstance().buttons.size
                Timber.d("onBluetoothStateChange - current button count: $buttonCount")
                when(bluetoothState){
                    // The warning notification is cleared whenever Bluetooth turns on, but the
                    // service is started only when at least one button is paired.
                    BluetoothAdapter.STATE_ON -> {
                        //bluetooth is on, start bluetooth service here if flic previously set up
                        removeBluetoothWarning()
                        if(buttonCount > 0){
                            toggleOnBluetoothService()
                        }
                    }
                    // shouldNotify is true only with paired buttons, and toggleOffBluetoothService
                    // returns before notifying if the service was not running, so a warning needs
                    // both conditions.
                    BluetoothAdapter.STATE_OFF -> {
                        //bluetooth is turned off, stop bluetooth service and notify user
                        toggleOffBluetoothService(buttonCount > 0)

                    }
                    else -> {}
                }
            }

            override fun onFoundUnknownButton(address: String?, privateMode: Boolean) {
            }

            override fun onDiscover(address: String?, rssi: Int, privateMode: Boolean, revision: Int) {
            }
        })

        //check to see if previously paired button count is > 0
        val manager = FlicManager.getManager()
        // Same paired-button test as in the listener, run once at startup; when Bluetooth is off,
        // the service is not started here and the later STATE_ON event starts it.
        if((manager.knownButtons.size > 0) || (Flic2Manager.getInstance().buttons.size > 0)){
            //If BT is ON, start service, if bt is off, warn user
            if(manager.bluetoothState == BluetoothAdapter.STATE_ON){
                toggleOnBluetoothService()
            }else{
                bluetoothWarning()
            }
        }

        // Runs before getInstitutionSettings because migration may write the institution id;
        // apply() updates the in-memory preferences at once, so the read in getInstitutionSettings
        // already sees the migrated value.
        checkForLegacyUser()

        // Returns immediately after launching its coroutine, so the settings arrive after onCreate
        // has finished.
        getInstitutionSettings()

        // We need to connect each paired Flic 2 button.
        // This function reconnects to any Flic 2 buttons that has not been disconnected explicitly via
        // the disconnectOrForgetButton method.
        for (button in Flic2Manager.getInstance().buttons) {
            // Each paired Flic 2 button is connected and then given to BluetoothService.instance
            // so that its events are handled.
            button.connect()
            BluetoothService.instance.setupEventListenerForFlic2(button)
        }

        Timber.d("Initialize FirebaseApp")
        FirebaseApp.getApps(this)

        // Registered at the end of onCreate, so the resume checks below apply to activities shown
        // after startup work has been started.
        registerActivityLifecycleCallbacks(this)

    } //ends onCreate

    override fun onActivityPaused(activity: Activity) {
        Timber.d("activity.x - paused")
        // Clearing here and setting on resume means that, between two activities, the flag briefly
        // reads false until the next one resumes.
        isBluetoothTutorialMode = false
    }

    override fun onActivityStarted(activity: Activity) {
        Timber.d("activity.x - started")
    }

    override fun onActivityDestroyed(activity: Activity) {
        Timber.d("activity.x - destroyed")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Timber.d("activity.x - save instance state")
    }

    override fun onActivityStopped(activity: Activity) {
        Timber.d("activity.x - stopped")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Timber.d("activity.x - created")
    }

    override fun onActivityResumed(activity: Activity) {

        Timber.d("activity.x - resumed")
        Timber.d("activity.x - is panic active? : $activePanic")
        val isEmergencyActivity = activity is EmergencyActivity
        Timber.d("activity.x - is current activity EmergencyActivity? : $isEmergencyActivity")
        Timber.d("activity.x - is current activity MainActivity? : ${activity is MainActivity}")

        // If both flags are set on an unrelated activity, both start calls are made, and the
        // EmergencyActivity start is issued second.
        if(activeSafetyTimer && activity !is SafetyTimerActivity){
            val safetyTimerActivity = Intent(this, SafetyTimerActivity::class.java)
            // NEW_TASK is needed because the start comes from the Application context rather than
            // an Activity; CLEAR_TOP reuses an existing instance in the task by removing the
            // activities above it.
            safetyTimerActivity.flags =  Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(safetyTimerActivity)

        }

        if(activePanic && !isEmergencyActivity){
            val panicActivity = Intent(this, EmergencyActivity::class.java)
            panicActivity.flags =  Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(panicActivity)
        }

        // Recomputed on every resume, so leaving the three Bluetooth test screens turns tutorial
        // mode off without any explicit call.
        isBluetoothTutorialMode = (activity is BpbScanner || activity is BpbSuccessTest || activity is BpbFailTest)
    }

    fun toggleOnBluetoothService(){
        // Repeated calls are idle while the flag is true, so the STATE_ON callback and the startup
        // check can both call this without starting twice.
        if(isBluetoothServiceRunning){
            return
        }
        val serviceIntent = Intent( applicationContext(), BluetoothService::class.java)
        // From API 26, a service started this way must call startForeground soon after starting;
        // older versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
        isBluetoothServiceRunning = true
    }

    fun toggleOffBluetoothService(shouldNotify: Boolean = false){
        // A stop while not running is a no-op and posts no warning, even when shouldNotify is
        // true.
        if(!isBluetoothServiceRunning){ return }
        val serviceIntent = Intent( applicationContext(), BluetoothService::class.java)
        stopService(serviceIntent)
        isBluetoothServiceRunning = false

        if(shouldNotify){
            bluetoothWarning()
        }
    }

    //Notification displayed to user if bluetooth service is turned off
    fun bluetoothWarning(){
        // build notification when bt disabled
        val intent = Intent()
        // Tapping the notification opens the system Bluetooth settings screen.
        intent.action = Settings.ACTION_BLUETOOTH_SETTINGS
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        val manager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationTitle = getString(R.string.warning_bluetooth_disabled_title)

        val notificationContent = getString(R.string.bluetooth_disabled)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, PRIORITY_NOTIFICATION_CHANNEL_ID)
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        notificationBuilder.setContentTitle(notificationTitle)
        notificationBuilder.setContentText(notificationContent)
        notificationBuilder.setStyle(
            NotificationCompat.BigTextStyle()
                .bigText(notificationContent)
        )
        // The notification stays after it is tapped; it is removed by removeBluetoothWarning when
        // Bluetooth comes back on.
        notificationBuilder.setAutoCancel(false)
        notificationBuilder.setSound(defaultSoundUri)
        notificationBuilder.setContentIntent(pendingIntent)

        // The fixed id 7771 is shared with removeBluetoothWarning, and posting again replaces the
        // earlier warning instead of adding a second one.
        manager.notify(7771, notificationBuilder.build())
    }

    fun removeBluetoothWarning(){
        val manager: NotificationManager = this.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(7771)
    }

    fun launchPanic(){
        // In the foreground the emergency screen is opened directly; otherwise PanicService is
        // started. Both paths pass panicType 1.
        if(isAppOnForeground(this, packageName)){
            Timber.d("app in foreground")
            val panicIntent = Intent(this, EmergencyActivity::class.java)
            panicIntent.putExtra("panicType", 1) //add button panic type
            panicIntent.flags =  Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(panicIntent)
        }else{
            val panicServiceIntent = Intent(this, PanicService::class.java)
            panicServiceIntent.putExtra("panicType", 1) //add button panic type
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //api 26 and higher
                startForegroundService(panicServiceIntent)
            } else {
                //api 25 and lower
                startService(panicServiceIntent)
            }
        }
    } //ends launchPanic()

    fun getInstitutionSettings(){
        // this launches a coroutine

        val api = MelroRelApiService.melroRelApi
        val sharedPreferences = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val mobileAuthToken = sharedPreferences.getString(getString(R.string.mobile_auth_token), "")

        // The token is configured only when non-blank, and any exception from configuring it is
        // logged, not rethrown, so the settings fetch still goes ahead.
        if(!mobileAuthToken.isNullOrBlank()){
            try {
                MelroRelApiService.configureMobileAuthToken(mobileAuthToken)
            } catch (e: Exception){
                Timber.e(e.message)
            }
        }


        val currentSettings = sharedPreferences.getString(
            getString(R.string.institution_settings),
            ""
        )

        val institutionContactId = sharedPreferences.getString(getString(R.string.institution_contact_id),"")
        // 0 is the default when no institution is stored; in that case nothing is fetched and the
        // cached settings stay as they are.
        val institutionId = sharedPreferences.getInt(getString(R.string.institution_id), 0)

        if(institutionId != 0){
            // GlobalScope is not tied to any activity, so the fetch and the preference writes
            // below go on even if the UI is closed.
            GlobalScope.launch {
                //fetch institution settings and update the institution contact if needed
                val handler = ApiResultHandler()

                // A null result skips every step below, leaving the cached settings, logo URL and
                // contact untouched.
                val response: InstitutionSettings? = handler.safeApiCall(
                        call = { api.getInstitutionSettingsAsync(institutionId).await()},
                        errorMessage = "Error Gathering Institution Settings"
                )
                if(response != null) {
                        val newSettings = Store().serializeInstitutionSettings(response)

                        // The contact step runs when the settings changed or no contact id is
                        // stored yet, so a blank id causes another attempt on each launch even
                        // with unchanged settings.
                        if(newSettings != currentSettings || institutionContactId.isNullOrBlank()){
                                val hasContactPermissions = isPermissionGranted(
                                        this@App,
                                        android.Manifest.permission.WRITE_CONTACTS
                                ) && isPermissionGranted(
                                        this@App,
                                        android.Manifest.permission.READ_CONTACTS
                                )

                                // Needs at least one number and both contact permissions; without
                                // them the step is skipped. A blank institutionContactName falls
                                // back to the institution name plus " Alerts".
                                if((response.institutionContactNumbers?.size?:0 > 0) && hasContactPermissions){
                                        // update or create institution contact here
                                    val contactName = if(response.institutionContactName.isNullOrBlank()){
                                        "${response.institutionName} Alerts"
                                    } else {
                                        response.institutionContactName!!
                                    }

                                    updateInstitutionContact(contactName, response.institutionContactNumbers!!)
                                }
                        }

                        // Settings and logo URL are saved with apply() before refreshSettings, so
                        // listeners reacting to the broadcast already read the new values from the
                        // in-memory preferences.
                        if(newSettings != currentSettings){
                            val logoUrl = headerLogoUrl(response.headerLogo)
                                val editor = sharedPreferences?.edit()

                                editor?.putString(
                                        getString(R.string.institution_settings),
                                        newSettings
                                )

                                editor?.putString(getString(R.string.institution_logo_url), logoUrl)
                                editor?.apply()
                                refreshSettings()
                        }
                    }

            }
        }

    } //ends getInstitutionSettings

    internal fun updateInstitutionContact(
        contactName: String,
        contactNumbers: List<String>
    ) {
        val sharedPreferences = this.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val institutionContactId = sharedPreferences.getString(getString(R.string.institution_contact_id),"")

        // A stored id is used only if that contact still exists; a blank id or a deleted contact
        // leads to inserting a fresh contact.
        if(!institutionContactId.isNullOrBlank() && contactExists(this, institutionContactId)){
            //check displayName & phone numbers
            val existingContactDetail = getContactPhoneNumbers(this, institutionContactId)
            var updateNumbers = false
            // Only checks that each wanted number is already present; for example, existing A, B,
            // C against wanted A, B sets no update, while wanted A, D does.
            for (number in contactNumbers) {
                if(!existingContactDetail.ContactNumbers.contains(number)){
                    updateNumbers = true
                    break
                }
            }

            if(existingContactDetail.ContactName != contactName || updateNumbers){
                //Contact details need to be updated
                val updatedContactId = updateContact(
                    this,
                    institutionContactId,
                    contactName,
                    contactNumbers
                )

                // updateContact may return a different id; a non-null result replaces the stored
                // id so later checks look up the right contact.
                if(updatedContactId != null){
                    val editor =sharedPreferences.edit()
                    editor.putString(getString(R.string.institution_contact_id), updatedContactId)
                    editor.apply()
                }
            }

        } else {
            // create a new contact and store the id
            val newContactId = insertContact(this, contactName, contactNumbers)
            if(newContactId != null){
                val editor =sharedPreferences.edit()
                editor.putString(getString(R.string.institution_contact_id), newContactId)
                editor.apply()
            }
        }
    }

    //Triggers app wide broadcast that the settings have been updated
    internal fun refreshSettings() {
        // The action string must match what receivers register for; LocalBroadcastManager delivers
        // it only inside this process.
        val refreshAction = Intent("refresh-settings")
        LocalBroadcastManager.getInstance(this).sendBroadcast(refreshAction)
    }

    fun soundPanic(isSuccess: Boolean, isTesting: Boolean){

        val audio = this.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        Timber.d("Current media volume ${currentVolume}")
        Timber.d("Max media volume ${maxVolume}")

        //set volume to maxVolume*factor where factor <1

        val factor = if (isTesting || isSuccess) 0.65 else 0.99
        // Works from the maximum, not the current volume; with a maximum of 15, success or testing
        // gives 0.65 × 15 = 9.75, truncated to 9, and a failure gives 0.99 × 15 = 14.85, truncated
        // to 14.
        val adjustedMax = (maxVolume*factor).toInt()
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, adjustedMax, 0)


        val testFile = if (isSuccess) R.raw.success else R.raw.failure

        // The player releases itself when playback completes, so no reference is kept.
        val player = MediaPlayer.create(this, testFile)
        player.setOnCompletionListener { it.release() }
        player.start()

        //restore volume after the sound has played
        GlobalScope.launch {
            // Restores the volume read before the change after a fixed 2500 ms for success or 4000
            // ms for failure, independent of when playback actually ends.
            var delayTime:Long = 2500 //for success
            if(!isSuccess){
                delayTime = 4000 //for failure
            }
            delay(delayTime)
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0)
        }
        // vibrate
        val vibrator = this.getSystemService(VIBRATOR_SERVICE) as Vibrator

        // A 500 ms vibration accompanies the sound; the API 26 branch uses the default amplitude.
        val vibrationLength:Long = 500 //in milliseconds

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(vibrationLength, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            //deprecated in API26
            vibrator.vibrate(vibrationLength)
        }

    } //ends soundPanic

    fun checkIn() {
        val appCompId = "com.noocellular.frogsafe"

        val api = MelroRelApiService.melroRelApi
        val sharedPreferences = this.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        val mobileAuthToken = sharedPreferences.getString(getString(R.string.mobile_auth_token), "")
        val firebaseToken = sharedPreferences.getString(getString(R.string.firebase_token), "")
        val institutionId = sharedPreferences.getInt(getString(R.string.institution_id), 0)
        val versionName = "4.0.11" //version name set manually

        // Check-in happens only when a token and a non-zero institution id are stored; otherwise
        // the method does nothing.
        if(!mobileAuthToken.isNullOrBlank() && institutionId != 0){
            val mobileCheckInOsVersion = "${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})"
            val mobileCheckInDeviceName = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)

            //list of supported languages using language tags
            val mobileCheckInLanguages = ArrayList<String>()
            // toLanguageTags joins all system locales into one comma-separated string, so the list
            // holds one entry, for example "en-US,fr-FR".
            mobileCheckInLanguages.add(ConfigurationCompat.getLocales(Resources.getSystem().configuration).toLanguageTags())

            GlobalScope.launch {
                val mobileCheckInParams = CheckInParams(
                    appCompId,
                    mobileAuthToken,
                    firebaseToken?:"",
                    versionName,
                    mobileCheckInOsVersion,
                    mobileCheckInDeviceName,
                    mobileCheckInLanguages,
                    institutionId
                )

                //checkin with the mobileapp
                val handler = ApiResultHandler()
                // The result is discarded; a failed check-in is handled only inside safeApiCall,
                // and nothing is retried here.
                handler.safeApiCall(
                    call = { api.mobileCheckIn(mobileCheckInParams).await()},
                    errorMessage = "Error Checking In Device"
                )
            }
        }
    }

    /***************************
     * Legacy User Management
     **************************/

    private fun checkForLegacyUser() {
        Timber.d("Start legacy user check")
        val sharedPreferences = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)


        //if currently logged in finished legacy check
        if (sharedPreferences.getBoolean(getString(R.string.is_logged_in), false)){
            // A logged-in user skips migration entirely, so an existing login is never overwritten
            // by legacy values.
            return;
        }

        val mypref = this.getSharedPreferences(getString(R.string.legacy_preference_file_key), Context.MODE_PRIVATE)



        //if not logged in, we might need to migrate legacy user
        // (prefill their info)
        if(mypref.getBoolean(getString(R.string.legacy_is_login), false)) {
            // Each legacy value defaults to an empty string when it is absent.
            val firstname = mypref.getString(getString(R.string.legacy_first_name), "")
            val lastname = mypref.getString(getString(R.string.legacy_last_name), "")
            val phone = mypref.getString(getString(R.string.legacy_phone), "")
            val email = mypref.getString(getString(R.string.legacy_email), "")
            val pin = mypref.getString(getString(R.string.legacy_pin), "")
            val profilepic = mypref.getString(getString(R.string.legacy_profile_pic_url), "")
            val instId = mypref.getString(getString(R.string.legacy_institute_id), "")

            // A non-numeric or missing id becomes 0; for example "12" gives 12 and "" gives 0, and
            // 0 makes getInstitutionSettings and checkIn skip their work.
            val instIdint = instId?.toIntOrNull()?:0
            Timber.d("firstname: $firstname, lastname: $lastname, phone: $phone, email: $email, profilepic: $profilepic, instId: $instId, instIdInt: $instIdint")
            val editor = sharedPreferences.edit()
            editor.putString(getString(R.string.full_name), "${firstname} ${lastname}")
            editor.putString(getString(R.string.profile_pic_url), profilepic)
            editor.putString(getString(R.string.phone), phone)
            editor.putString(getString(R.string.email), email)
            editor.putString(getString(R.string.secure_pin), pin)
            editor.putInt(getString(R.string.institution_id), instIdint)

            //log them in with whatever information we have, and prefill their information
            editor.putBoolean(getString(R.string.is_logged_in), true)
            editor.apply()
            val legacyEditor = mypref.edit()
            // Clearing the legacy flag after the new login is saved makes the migration run at
            // most once.
            legacyEditor.putBoolean(getString(R.string.legacy_is_login), false)
            legacyEditor.apply()
            Timber.d("End legacy user migration")
        }



    }

    /***********************
     * Notification Manager
     ***********************/

    fun scheduleNotification(notification: Notification, delay: Long, notificationType: String) {

        val notificationIntent = Intent(this, NotificationPublisher::class.java)

        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TYPE, notificationType)
        // Every scheduled notification carries the same id 12345.
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 12345)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification)

        // Request code 0 is fixed, and Intent equality ignores extras, so every call yields the
        // same PendingIntent; FLAG_UPDATE_CURRENT replaces its extras and the new alarm replaces
        // any earlier one.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val futureInMillis = SystemClock.elapsedRealtime() + delay
        // elapsedRealtime counts time spent asleep, and the WAKEUP type wakes the device to fire;
        // for example, a delay of 60000 fires about one minute after the call.
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        alarmManager!![AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis] = pendingIntent
    }

    fun cancelScheduledNotification(notification: Notification, notificationType: String) {
        val notificationIntent = Intent(this, NotificationPublisher::class.java)

        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TYPE, notificationType)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 12345)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification)

        // Matches the scheduled PendingIntent because extras do not count in Intent equality, so
        // the notification and type passed in do not change which alarm is cancelled.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT)

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager?

        alarmManager!!.cancel(pendingIntent)
    }

    /**
     * Builds the notification without posting it; the one-liner shows when it is collapsed and the
     * content when it is expanded.
     */
    fun getNotification(title: String, oneLiner: String, content: String): Notification {
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
        builder.setContentTitle(title)
        builder.setContentText(oneLiner)
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setSound(defaultSoundUri)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(content))
        return builder.build()
    }

}
