package com.melrorel.campusshield.registration

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.INSTITUTION_IDS
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.headerLogoUrl
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.models.ConfirmRegistrationParams
import com.melrorel.campusshield.models.InstitutionIdAsParam
import com.melrorel.campusshield.models.InstitutionSettings
import com.melrorel.campusshield.models.User

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Last verification step: the user picks an institution, the choice is confirmed with the server,
 * and the returned user is stored as the logged-in account before the notification lists open.
 */
class InstitutionActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private val apiService = MelroRelApiService.melroRelApi
    private var institutionList: MutableList<InstitutionSettings> = ArrayList()

    /**
     * These defaults also apply when the activity is started with no extras at all.
     */
    private var newAccount = true
    private var updateEmail = false
    private var isSignIn = false
    private var isUpdatingAccount = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_institution)

        val extras = intent.extras
        if (extras != null) {
            newAccount = extras.getBoolean("newAccount", true)
            updateEmail = extras.getBoolean("updateEmail", false)
            isSignIn = extras.getBoolean("isSignIn", false)
            isUpdatingAccount = extras.getBoolean("isUpdatingAccount", false)
        }

        val institutionButton = findViewById<Button>(R.id.institutionButton)
        institutionButton.text = getString(R.string.continue_text)
        institutionButton.setBackgroundColor(Color.parseColor(APP_COLOR_PRIMARY))
        institutionButton.setTextColor(Color.WHITE)
        institutionButton.setOnClickListener { confirmInstitution() }

        // The adapter shares institutionList, so the fetched institutions show after a notify call.
        viewAdapter = InstitutionAdapter(institutionList)
        recyclerView = findViewById<RecyclerView>(R.id.institutionRecycler).apply {
            layoutManager = LinearLayoutManager(this@InstitutionActivity)
            adapter = viewAdapter
        }

        getInstitutions()
    }

    private fun getInstitutions() {
        // The result is applied on the main thread, so the list and the adapter are only touched
        // there.
        GlobalScope.launch(Dispatchers.Main) {
            val institutions = ApiResultHandler().safeApiCall(
                call = { apiService.getInstitutionsAsync(INSTITUTION_IDS).await() },
                errorMessage = "Error getting institutions"
            )
            // A failed call gives null and leaves the list empty, with no retry.
            institutions?.let {
                institutionList.addAll(it)
                viewAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Nothing happens until an institution is chosen. The button stays disabled while the request
     * runs and is enabled again only on failure.
     */
    private fun confirmInstitution() {
        // If several institutions are flagged, the first in list order is the one confirmed.
        val institution = institutionList.firstOrNull { it.isSelectedForRegistration } ?: return
        val institutionButton = findViewById<Button>(R.id.institutionButton)
        // Disabled before the request starts, so a second tap cannot send a second confirmation.
        institutionButton.isEnabled = false

        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        GlobalScope.launch(Dispatchers.Main) {
            val apiResultHandler = ApiResultHandler()
            // An account update moves the device user to the institution and then reads the
            // updated user; otherwise the registration (or sign-in) is confirmed, which returns it.
            val user: User? = if (isUpdatingAccount) {
                val response = apiResultHandler.safeApiCall(
                    call = { apiService.updateDeviceUserAsync(InstitutionIdAsParam(institution.institutionId)).await() },
                    errorMessage = "Error updating device user"
                )
                // The updated user is read only when the move succeeded; any other outcome gives
                // null and re-enables the button.
                if (response?.success == true) {
                    apiResultHandler.safeApiCall(
                        call = { apiService.getUpdatedUserBySessionAsync().await() },
                        errorMessage = "Error getting session"
                    )
                } else null
            } else {
                // One element holding every system locale as language tags, as in App.checkIn
                val languageCodes = ArrayList<String>()
                // toLanguageTags joins the tags with commas, so "en-US" and "fr-FR" become the
                // single element "en-US,fr-FR".
                languageCodes.add(ConfigurationCompat.getLocales(Resources.getSystem().configuration).toLanguageTags())
                // The device id is the uuid that VerificationActivity sent with the verified code.
                val params = ConfirmRegistrationParams(
                    institution.institutionId,
                    newAccount && !isSignIn,
                    sharedPref.getString(getString(R.string.uuid), "") ?: "",
                    updateEmail,
                    languageCodes
                )
                // The params above ask for a new account only when this is not a sign-in. A
                // missing stored uuid is sent as an empty string.
                apiResultHandler.safeApiCall(
                    call = { apiService.confirmRegistrationAsync(params).await() },
                    errorMessage = "Error confirming registration"
                )
            }

            // On any failure nothing is stored, so the user can pick again and retry.
            if (user == null) {
                institutionButton.isEnabled = true
                return@launch
            }

            with(sharedPref.edit()) {
                // With no token in the response, the token stored earlier stays in place.
                user.mobileAuthToken?.let { putString(getString(R.string.mobile_auth_token), it) }
                putBoolean(getString(R.string.is_logged_in), true)
                // A user without an id is stored as 0.
                putInt(getString(R.string.user_id), user.id ?: 0)
                putInt(getString(R.string.institution_id), institution.institutionId)
                putString(getString(R.string.phone), user.phone)
                putString(getString(R.string.full_name), user.firstName + " " + user.lastName)
                putString(getString(R.string.email), user.email)
                // The chosen institution's settings and logo, stored as App.getInstitutionSettings
                // stores them, so the onboarding screens already follow them.
                putString(getString(R.string.institution_settings),
                    Store().serializeInstitutionSettings(institution.copy(isSelectedForRegistration = false)))
                putString(getString(R.string.institution_logo_url), headerLogoUrl(institution.headerLogo))
                // apply writes to disk later, but readers of the same preferences see the values
                // at once.
                apply()
            }
            // Later calls in this process carry the new token without waiting for a restart.
            user.mobileAuthToken?.let { MelroRelApiService.configureMobileAuthToken(it) }

            val intent = Intent(this@InstitutionActivity, NotificationListsActivity::class.java)
            // Tells the next screen that it was reached from registration.
            intent.putExtra("isFromRegistration", true)
            startActivity(intent)
        }
    }
}
