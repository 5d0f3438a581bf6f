/*
 * Runs the emergency screen for a panic. It starts PanicService, or, without fine location
 * permission, opens the dialer on the institution's local emergency number and closes. A spinner
 * shows until the service answers, and then a PIN pad replaces it; entering the stored PIN ends
 * the panic. The service reports back through three local broadcasts registered between onResume
 * and onPause: "panic-response" offers the dispatch number, "panic-archived" clears the App-wide
 * activePanic flag and closes, and "end-panic-video-stream" stops a running stream. activePanic
 * and showingPin together decide whether to start the service, show the PIN pad or close, and when
 * the institution enables live video a button opens Camera2Fragment and toggles streaming on the
 * service.
 */
package com.melrorel.campusshield.features

import android.Manifest
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.snackbar.Snackbar
import com.melrorel.campusshield.App
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.PanicWidget
import com.melrorel.campusshield.R
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.accessories.Camera2Fragment
import com.melrorel.campusshield.accessories.PinFragment
import com.melrorel.campusshield.accessories.SpinnerFragment
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.services.PanicService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Acts as the listener for both fragments: PinFragment calls submitPin and Camera2Fragment calls
 * closeVideoStream.
 */
class EmergencyActivity : AppCompatActivity(), PinFragment.OnFragmentInteractionListener, Camera2Fragment.OnFragmentInteractionListener {

    /**
     * Set only when live video is enabled; showPin reads it, so the stream button stays hidden
     * until the PIN pad appears.
     */
    private var shouldShowStreamVideoButton = false
    /**
     * Set by showPin; onResume compares it with activePanic to decide between closing the screen
     * and showing the PIN pad.
     */
    private var showingPin = false
    /**
     * Null until startVideoStream creates it; closeVideoStream and endStreamReceiver do nothing
     * while it is null.
     */
    private var streamingFragment: Camera2Fragment? = null
    /**
     * Value sent to PanicService when the launching intent carries no "panicType" extra.
     */
    private var panicType : Int = 3
    /**
     * Created in onCreate before any path can call showPin, startVideoStream or submitPin, all of
     * which use it.
     */
    private lateinit var pinFragment : PinFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.tag("Emergency")

        val sharedPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        val institutionSettingsJson = sharedPref?.getString(this.getString(R.string.institution_settings),"")
        val institutionObject = Store().deserializeInstitutionSettings(institutionSettingsJson)

        // Both strings go through Color.parseColor, which throws on a format it does not accept,
        // such as a missing leading #.
        val appColorEmergency = AppColors(this).getAppColorEmergency()
        val appColorPrimary = AppColors(this).getAppColorPrimary()
        setContentView(R.layout.activity_emergency)

        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val backgroundLayout = findViewById<ConstraintLayout>(R.id.backgroundEmergency)
        backgroundLayout.setBackgroundColor(Color.parseColor(appColorEmergency))

        // Built here but not shown; showPin later swaps it into the container the spinner
        // occupies.
        pinFragment = PinFragment.newInstance(4,appColorEmergency, "#ffffff")

        val description = findViewById<TextView>(R.id.emergencyPinDescription)
        description.text = getString(R.string.emergency_gathering_location)

        // The spinner fills the PIN container while the screen waits for the service's first
        // response.
        var fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.emergencySecurePin, SpinnerFragment())
        fragmentTransaction.commit()

        // Without fine location no service is started. The return keeps the rest of onCreate from
        // running on an activity that is already finishing.
        if (!isPermissionGranted(this,Manifest.permission.ACCESS_FINE_LOCATION)){
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:${institutionObject.localEmergencyNumber}")
            startActivity(intent)
            this.finish()
            return
        }

        // getInt falls back to the current field value, so a missing extra keeps the default, and
        // the let runs only when the intent has extras at all.
        this.intent?.extras?.getInt("panicType", this.panicType)?.let{
            this.panicType = it
        }

        // A panic that is already active skips the service start and goes straight to the PIN pad.
        // On Android O and later startForegroundService is used, which obliges the service to call
        // startForeground shortly after starting.
        if (!App.applicationContext().activePanic) {
            val intent = Intent(this, PanicService::class.java)
            intent.putExtra("panicType", this.panicType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        }else{
            showPin()
        }

        // Keeps the screen on while live video is possible and wires the stream button, though the
        // button only becomes visible through showPin.
        if (institutionObject.liveVideoEnabled){
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            this.shouldShowStreamVideoButton = true
            val streamButton = findViewById<ConstraintLayout>(R.id.startStreamingButton)
            streamButton.setOnClickListener{
                if (isPermissionGranted(this,Manifest.permission.CAMERA)){
                    startVideoStream()
                }else{
                    // This request code must match the branch in onRequestPermissionsResult, which
                    // starts the stream once the camera is granted.
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 11120)
                }
            }
            val innerBackground = GradientDrawable()
            innerBackground.cornerRadius = 8f
            innerBackground.setColor(Color.parseColor(appColorPrimary))
            val innerButton = findViewById<ConstraintLayout>(R.id.startStreamingButtonInner)
            innerButton.background = innerBackground

            val expandBackground = GradientDrawable()
            expandBackground.setColor(Color.WHITE)
            expandBackground.cornerRadius = 10f
            // Same view as streamButton, looked up again to give it a white rounded frame around
            // the primary-colored inner area.
            val expandButton = findViewById<ConstraintLayout>(R.id.startStreamingButton)
            expandButton.background = expandBackground
        }
        // Refreshes home-screen widgets after the panic starts or resumes; onDestroy does the same
        // after asking the service to stop.
        updatePanicWidget()
    }

    /**
     * Handles "panic-response". Without CALL_PHONE it can only open the dialer; with that
     * permission, a dialog offers a direct call. In both cases the screen finishes unless
     * shouldStartTracker is true, in which case it stays and switches to the PIN pad.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val dispatchNumber = intent.getStringExtra("dispatchNumber")
            val shouldStartTracker = intent.getBooleanExtra("shouldStartTracker", false)
            Timber.d("Receiver Got message: $dispatchNumber")

            if (!isPermissionGranted(this@EmergencyActivity, Manifest.permission.CALL_PHONE)) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$dispatchNumber")
                this@EmergencyActivity.startActivity(intent)
                if (!shouldStartTracker) {
                    this@EmergencyActivity.finish()
                }
            }else {
                val builder = AlertDialog.Builder(this@EmergencyActivity)
                builder.setMessage("${getString(R.string.emergency_number)}: $dispatchNumber")
                        .setPositiveButton(getString(R.string.dial),
                                DialogInterface.OnClickListener { _, _ ->
                                    val intent = Intent(Intent.ACTION_CALL)
                                    intent.data = Uri.parse("tel:$dispatchNumber")
                                    this@EmergencyActivity.startActivity(intent)
                                    if (!shouldStartTracker) {
                                        this@EmergencyActivity.finish()
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                DialogInterface.OnClickListener { _, _ ->
                                    if (!shouldStartTracker) {
                                        this@EmergencyActivity.finish()
                                    }
                                })
                val alert = builder.create()
                // The dialog can only be left through its two buttons, so the user must explicitly
                // choose to call or cancel.
                alert.setCancelable(false)
                alert.setCanceledOnTouchOutside(false)
                alert.show()
            }
            // Runs right after the dialer or dialog is shown, not after the user chooses, so the
            // PIN pad is already in place behind the dialog.
            if (shouldStartTracker){
                showPin()
            }
        }
    }

    /**
     * Clearing the shared flag before finishing means the next EmergencyActivity starts a new
     * PanicService instead of going straight to the PIN pad.
     */
    private val archiveReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            App.applicationContext().activePanic = false
            this@EmergencyActivity.finish()
        }
    }

    /**
     * Stops streaming if a stream was started and tells the user in a dialog with only an Ok
     * button. The fragment itself stays attached; it is not removed here.
     */
    private val endStreamReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            streamingFragment?.let {
                it.stopStreaming()
            }
            val builder = AlertDialog.Builder(this@EmergencyActivity)
            builder.setMessage("Video stream paused due to time limit or availability of disk space.")
                    .setPositiveButton("Ok",
                            DialogInterface.OnClickListener { _, _ ->

                            })
            val alert = builder.create()
            alert.setCancelable(false)
            alert.setCanceledOnTouchOutside(false)
            alert.show()
        }
    }

    override fun onResume() {
        Timber.d("emergency activity onResume")
        super.onResume()
        // Receivers are registered only while resumed, so broadcasts sent while the screen is
        // paused never reach it; the check below reconciles state from activePanic instead.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMessageReceiver, IntentFilter("panic-response"))

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(archiveReceiver, IntentFilter("panic-archived"))

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(endStreamReceiver, IntentFilter("end-panic-video-stream"))

        // Example: the PIN pad was showing and the panic was archived while the screen was paused,
        // so activePanic is false and the screen closes. If the panic became active while the
        // spinner was still up, the PIN pad appears.
        if (showingPin && !App.applicationContext().activePanic){
            this.finish()
        }else if(!showingPin && App.applicationContext().activePanic){
            showPin()
        }
    }

    override fun onPause() {
        Timber.d("emergency activity onPause")
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(archiveReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(endStreamReceiver)
    }

    /**
     * The fragment swap is posted to the main dispatcher, while the button and showingPin update
     * run at once. showingPin is therefore true before the PIN fragment is actually committed.
     */
    fun showPin(){
        GlobalScope.launch(Dispatchers.Main) {
            val description = findViewById<TextView>(R.id.emergencyPinDescription)
            description.text = getString(R.string.emergency_pin_directions)

            var fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.emergencySecurePin, pinFragment)
            fragmentTransaction.commit()
        }
        if (shouldShowStreamVideoButton){
            showStreamVideoButton()
        }
        showingPin = true
    }

    override fun onBackPressed() {
        // Back navigation is disabled while an emergency is active
    }

    private fun showStreamVideoButton(){
        val streamingButton = findViewById<ConstraintLayout>(R.id.startStreamingButton)
        streamingButton.visibility = View.VISIBLE
    }

    /**
     * Unlocks orientation for the camera preview, places Camera2Fragment in the videoStream
     * container, hides the PIN keyboard and tells PanicService to begin streaming.
     */
    private fun startVideoStream(){
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        this.streamingFragment = Camera2Fragment()
        var fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.videoStream, streamingFragment!!)
        fragmentTransaction.commit()
        pinFragment.closeKeyboard()
        PanicService.getInstance().togglePanicStream(true)
    }

    /**
     * Compares the entered PIN with the one saved under secure_pin. A match clears activePanic,
     * opens MainActivity and finishes, and onDestroy then stops PanicService. A mismatch clears
     * the pad and shows an error snackbar.
     */
    override fun submitPin(pin: String) {
        val sharedPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val userPin = sharedPref.getString(this.getString(R.string.secure_pin), "")

        if (userPin == pin) {
            App.applicationContext().activePanic = false
            val intent = Intent(this, MainActivity::class.java)
            this.startActivity(intent)
            this.finish()
        } else {
            this.pinFragment.clearPin()
            showSnackBar(getString(R.string.error_unmatched_pin))

        }
    }

    /**
     * Anchored to the emergency background layout and shown for the long duration.
     */
    private fun showSnackBar(message : String){
        val backgroundLayout = findViewById<ConstraintLayout>(R.id.backgroundEmergency)
        Snackbar.make(backgroundLayout, message, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
    }

    /**
     * Only the camera request code is handled. The permission is re-checked rather than read from
     * grantResults, and a grant starts the stream the button asked for.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            11120 -> {
                if (!isPermissionGranted(this@EmergencyActivity, Manifest.permission.CAMERA)) {
                    val message = getString(R.string.camera_permission_required)
                    showSnackBar(message)
                }else{
                    startVideoStream()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("destroying emergency activity")
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        // Leaving this screen stops the panic service, so the service only lives as long as this
        // activity; a screen the system recreates for a configuration change keeps it.
        if (!isChangingConfigurations) {
            this.stopService(Intent(this, PanicService::class.java))
        }
        // Runs after the stop request, so widgets are redrawn once the service has been asked to
        // stop.
        updatePanicWidget()
    }

    /**
     * Locks the screen back to portrait, removes the streaming fragment and tells the service to
     * stop streaming; it does nothing if no stream was ever started.
     */
    override fun closeVideoStream() {
        streamingFragment?.let {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            supportFragmentManager.beginTransaction().remove(streamingFragment!!).commit()
            PanicService.getInstance().togglePanicStream(false)
        }
    }

    /**
     * Sends the standard APPWIDGET_UPDATE broadcast with every PanicWidget id so each placed
     * widget redraws. Any exception is logged and dropped, so a widget failure does not interrupt
     * onCreate or onDestroy.
     */
    private fun updatePanicWidget(){
        try {
            val intent = Intent(this, PanicWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val ids = AppWidgetManager.getInstance(this.application).getAppWidgetIds(ComponentName(this.application, PanicWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            this.sendBroadcast(intent)
        }catch (ex : Exception){
            Timber.d("ERROR updating widget")
        }
    }
}
