/*
 * Lists the institution's notification lists, marks the ones the user has already joined, and
 * sends the chosen list ids back to the server. onCreate reads the email and institution id from
 * shared preferences, colors the button and header with the institution's primary color, may ask
 * for permissions, and then calls getLists. getLists fetches the user's joined ids and all
 * institution lists and fills notificationList, which the adapter shows. setUserLists joins the
 * ids of lists flagged hasBeenJoined and posts them; on success it either finishes or, during
 * registration, calls launchTutorial. isFromRegistration sets the button text, whether back is
 * blocked, and where the flow goes next.
 */
package com.melrorel.campusshield.registration

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.dataAdapters.NotificationListAdapter
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.models.GetUserListIdsParams
import com.melrorel.campusshield.models.NotificationList
import com.melrorel.campusshield.models.SetUserListParams
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NotificationListsActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * getLists appends to notificationList and then notifies this adapter, so both must refer to
     * the same list.
     */
    lateinit var viewAdapter: RecyclerView.Adapter<*>
    private val apiService = MelroRelApiService.melroRelApi
    var isFromRegistration: Boolean = false
    var email: String = ""
    var institutionId: Int? = null
    /**
     * Built in setUserLists as comma-separated ids, e.g. joined lists 3 and 7 give "3,7"; it is an
     * empty string when nothing is joined.
     */
    var notificationIds: String = ""
    var notificationList: MutableList<NotificationList> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_lists)
        var appColors : AppColors = AppColors(this)
        val appColorPrimary = appColors.appColorPrimary
        val extras = intent.extras
        if (extras != null) {
            isFromRegistration = extras.getBoolean("isFromRegistration", false)
        }

        val sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // The default "" covers a missing key; the elvis only keeps the current value if getString
        // still yields null.
        email = sharedPreferences.getString(getString(R.string.email), "") ?: email
        // getInt returns a non-null Int that defaults to 0, so from here institutionId is never
        // null and the guard in getLists does not stop a missing id.
        institutionId = sharedPreferences.getInt(getString(R.string.institution_id), 0)

        findViewById<Button>(R.id.setListsButton).text = if (isFromRegistration) getString(R.string.continue_text) else getString(R.string.update)
        findViewById<Button>(R.id.setListsButton).setOnClickListener { setUserLists() }
        findViewById<Button>(R.id.setListsButton).setBackgroundColor(Color.parseColor(appColorPrimary))
        findViewById<Button>(R.id.setListsButton).setTextColor(Color.WHITE)
        findViewById<ConstraintLayout>(R.id.headerNotificationList).setBackgroundColor(Color.parseColor(appColorPrimary))

        viewManager = LinearLayoutManager(this)
        viewAdapter = NotificationListAdapter(notificationList, appColorPrimary)

        recyclerView = findViewById<RecyclerView>(R.id.notificationListRecycler).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        var institutionSettings =
            com.melrorel.campusshield.Preferences.Store().deserializeInstitutionSettings(sharedPreferences?.getString(getString(R.string.institution_settings), ""))

        // Without the emergency slider, the required permissions are requested up front
        if(!institutionSettings.emergencySliderEnabled) {
            // The request is made only if any of these three permissions is missing, but it also
            // asks for READ_CONTACTS.
            if (!isPermissionGranted(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) || !isPermissionGranted(
                    this,
                    Manifest.permission.CALL_PHONE
                ) || !isPermissionGranted(
                    this,
                    Manifest.permission.WRITE_CONTACTS
                )
            ) {
                val permsRequestCode = 11116
                val requiredPermissions = arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_CONTACTS
                )
                ActivityCompat.requestPermissions(
                    this,
                    requiredPermissions,
                    permsRequestCode
                )
            }
        }
        // Runs whether or not the permission dialog is showing; the fetch is asynchronous.
        getLists()
    }

    private fun getLists(){
        // Runs on the main dispatcher so the awaits suspend without blocking, and the dialog and
        // adapter calls happen on the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            val currentInstitutionId: Int = institutionId ?: return@launch
            var apiResultHandler = ApiResultHandler()
            // The result is treated as nullable: if it or its listIds is null,
            // userNotificationListIds is null and no list gets marked as joined.
            val notificationListPromise = apiResultHandler.safeApiCall({ apiService.getUserListIdsAsync(GetUserListIdsParams(currentInstitutionId, email)).await() }, "Error getting user lists")
            var userNotificationListIds  = notificationListPromise?.listIds?.split(",")
            val allNotificationListPromise = ApiResultHandler().safeApiCall({ apiService.getNotificationListsAsync(currentInstitutionId).await() }, "Error getting institution lists")

            // With no lists to show, registration moves straight on to the tutorial; otherwise the
            // user sees an error and the screen closes.
            if(allNotificationListPromise == null || allNotificationListPromise?.isEmpty() == true){
                if(isFromRegistration){
                    launchTutorial()
                }else {
                    AlertDialog.Builder(this@NotificationListsActivity)
                        .setTitle(getString(R.string.error_title_no_groups))
                        .setMessage(getString(R.string.error_no_groups)) // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton(
                            getString(R.string.ok),
                            DialogInterface.OnClickListener { dialog, which ->
                                finish()
                            })
                        .create().apply {
                            // Back and outside taps cannot dismiss the dialog, so OK, which
                            // finishes the activity, is the only way out.
                            setCancelable(false)
                            setCanceledOnTouchOutside(false)
                        }.show()
                }
            }

            // Does nothing when the call gave null; otherwise adds lists in the order the server
            // returned them.
            allNotificationListPromise?.forEach {
                if(userNotificationListIds != null && userNotificationListIds.contains(it.id.toString())){
                    it.hasBeenJoined = true
                }
                notificationList.add(it)
                viewAdapter.notifyItemInserted(0)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        var sharedPref = this.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        var institutionLogoUrl = sharedPref.getString(getString(R.string.institution_logo_url), "")
        // A missing or blank URL skips the load and leaves the header image as laid out; this runs
        // on every resume.
        if(!institutionLogoUrl.isNullOrBlank()){
            // Then load it to the ImageView as follow:
            Picasso.get().load(institutionLogoUrl).into(findViewById<ImageView>(R.id.notificationHeaderLogo))
        }
    }

    private fun setUserLists() {
        // Disabled so repeated taps cannot send overlapping requests; only a failure re-enables
        // it, because success leaves the screen.
        findViewById<Button>(R.id.setListsButton).setEnabled(false)
        notificationIds = notificationList.filter { list -> list.hasBeenJoined }.map {
                filteredNotificationList ->  filteredNotificationList.id
        }.joinToString(",")
        GlobalScope.launch(Dispatchers.Main) {
            var apiResultHandler = ApiResultHandler()
            // A null institutionId would be sent as 0.
            val result = apiResultHandler.safeApiCall({ apiService.setUserListsAsync(SetUserListParams(institutionId ?: 0, email, notificationIds)).await() }, "Error setting user lists")
            // Only an explicit true counts; a null result or false re-enables the button so the
            // user can retry.
            if(result?.success == true){
                if(isFromRegistration){
                    launchTutorial()
                } else {
                    finish()
                }
            }else {
                findViewById<Button>(R.id.setListsButton).setEnabled(true)
            }
        }
    }

    /**
     * During registration back is ignored, so the user can only move on with the button or through
     * an empty-list result.
     */
    override fun onBackPressed() {
        if(isFromRegistration){
            return
        }
        super.onBackPressed()
    }

    internal fun launchTutorial(){
        var sharedPref = this.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        var institutionSettings =
            com.melrorel.campusshield.Preferences.Store().deserializeInstitutionSettings(sharedPref?.getString(getString(R.string.institution_settings), ""))
        // With the emergency slider enabled, registration continues to its tutorial; otherwise the
        // stored secure pin is cleared and the main screen opens.
        if(institutionSettings.emergencySliderEnabled){
            val intent = Intent(this, EmergencyTutorialActivity::class.java)
            startActivity(intent)
        } else {
            var editor = sharedPref.edit()
            // In SharedPreferences, putting null removes the key.
            editor.putString(getString(R.string.secure_pin), null)
            editor.apply()
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }
    }
}
