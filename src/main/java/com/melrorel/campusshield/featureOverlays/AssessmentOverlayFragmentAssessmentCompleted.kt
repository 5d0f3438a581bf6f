/*
 * Submits a finished assessment and records its outcome. The identified result is sent first, then
 * the anonymous one, each through its own ApiResultHandler. Only the identified response decides
 * what happens next. On success the outcome and the assessment's settings are saved to
 * SharedPreferences, a notification is scheduled for the expiry time, and the badge or lockout
 * view is shown. On failure a snackbar appears and the continue button is enabled again. Needs
 * currentAssessment to be non-null.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.SharedPreferences
import android.widget.RelativeLayout

import com.melrorel.campusshield.App
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.models.AnonymousAssessmentResult
import com.melrorel.campusshield.models.AssessmentResponse
import com.melrorel.campusshield.models.AssessmentResult
import com.melrorel.campusshield.models.BasicResponse

/**
 * Suspends while both network calls run one after the other, so the UI work at the end happens
 * only after both have finished.
 */
suspend fun AssessmentOverlayFragment.assessmentCompleted(
    assessmentResult: AssessmentResult,
    anonymousAssessmentResult: AnonymousAssessmentResult,
    didPass: Boolean,
    sharedPref: SharedPreferences
) {
    
    val assessmentResultHandler = ApiResultHandler()
    // A null response is handled the same way as a response with success false: both go to the
    // error branch.
    val assessmentResultResponse: AssessmentResponse? = assessmentResultHandler.safeApiCall(
        call = { apiService.submitAssessmentResultAsync(assessmentResult).await() },
        errorMessage = "Error submitting assessment result"
    )
    
    val anonymousResultHandler = ApiResultHandler()
    val anonymousAssessmentResultResponse: BasicResponse? = anonymousResultHandler.safeApiCall(
        call = { apiService.submitAnonymousAssessmentResultAsync(anonymousAssessmentResult).await() },
        errorMessage = "Error submitting anonymous assessment data"
    )
    
    //Check result.
    if (assessmentResultResponse != null && assessmentResultResponse.success) {
        //Store result in preferences.
        val now = System.currentTimeMillis()
        // Example: passing with validDurationHours 24 gives now + 86,400,000 ms. Failing with
        // lockoutDurationDays 14 gives now + 1,209,600,000 ms. The toLong() and 24L make the
        // multiplication use Long, so large durations do not overflow Int.
        val expireDate: Long = if (didPass)
            now + currentAssessment!!.validDurationHours.toLong() * 60 * 60 * 1000
        else
            now + currentAssessment!!.lockoutDurationDays * 24L * 60 * 60 * 1000
        
        // apply() writes in the background. BadgeMessageReceiver later reads the has_badge and
        // locked_out flags from these preferences.
        with(sharedPref.edit()) {
            
            //Assessment data.
            putString(getString(R.string.assessment_role), currentRole)
            putString(getString(R.string.assessment_privacy_level), currentAssessment!!.privacyLevel)
            
            //Outcome.
            putBoolean(getString(R.string.assessment_has_badge), didPass)
            // The badge and lockout flags are always written as opposites here.
            putBoolean(getString(R.string.assessment_locked_out), !didPass)
            putLong(getString(R.string.assessment_completed_date), now)
            putLong(getString(R.string.assessment_expire_date), expireDate)
            
            //Info for next time.
            putInt(
                getString(R.string.assessment_valid_duration_hours),
                currentAssessment!!.validDurationHours
            )
            putInt(
                getString(R.string.assessment_lockout_duration_days),
                currentAssessment!!.lockoutDurationDays
            )
            putString(getString(R.string.assessment_support_number), currentAssessment!!.supportPhone)
            putString(getString(R.string.assessment_lockout_text), currentAssessment!!.supportText)
            // Reset on every completion, so any earlier temperature check has to be passed again.
            putBoolean(getString(R.string.assessment_temperature_check_passed), false)
            putBoolean(
                getString(R.string.assessment_requires_temperature),
                currentAssessment!!.requireTemperatureCheck
            )
            putBoolean(
                getString(R.string.assessment_requires_self_assessment),
                currentAssessment!!.requireSelfAssessment
            )
            // Stores 0 when the server response has no id.
            putInt(getString(R.string.assessment_id), assessmentResultResponse.id ?: 0)
            apply()
        }
        
        // The default is used both when the key is missing and when the stored value is null.
        val featureName = sharedPref.getString(
            getString(R.string.assessment_feature_name),
            "COVID Self-Assessment"
        ) ?: "COVID Self-Assessment"
        
        if (didPass) {
            
            // The expiry reminder is scheduled only for assessments that need no temperature
            // check.
            if (!currentAssessment!!.requireTemperatureCheck
            ) {
                //Schedule push note for when the badge expires.
                val badgeNote = App.applicationContext().getNotification(
                    title = getString(R.string.assessment_pushnote_badge_title),
                    oneLiner = getString(R.string.assessment_pushnote_badge_shortMessage),
                    content = getString(
                        R.string.assessment_pushnote_badge_content,
                        featureName
                    )
                )
                // The delay is measured from the current time, so it is a few milliseconds shorter
                // than the full duration counted from now.
                App.applicationContext().scheduleNotification(
                    badgeNote,
                    expireDate - System.currentTimeMillis(),
                    "assessment"
                )
            }
            
            viewBadge()
            
        } else {
            
            //Schedule push note for when the lockout ends.
            val lockoutNote = App.applicationContext().getNotification(
                title = getString(R.string.assessment_pushnote_lockout_title),
                oneLiner = getString(R.string.assessment_pushnote_lockout_shortMessage),
                content = getString(
                    R.string.assessment_pushnote_lockout_content,
                    featureName
                )
            )
            App.applicationContext().scheduleNotification(
                lockoutNote,
                expireDate - System.currentTimeMillis(),
                "assessment"
            )
            
            viewLockedOut()
            
        }
        
    } else {
        
        // Enabling the continue button again lets the user retry the submission.
        showSnackBar(mainInflater, getString(R.string.error_try_later))
        mainInflater.findViewById<RelativeLayout>(R.id.questionView_continueButton).isEnabled =
            true
        
    }
}
