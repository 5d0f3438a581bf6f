/*
 * Turns broadcasts into updates on an AssessmentOverlayFragment, chosen by the "action" extra. It
 * reads the badge and lockout flags from the app's preference file. When a timer expires, it shows
 * the badge, or ends a lockout, or sends the user back. It can pass an invalidation to the
 * fragment's active timer, or show a renew button when one hour remains.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.melrorel.campusshield.R

import timber.log.Timber

class BadgeMessageReceiver(private val fragment: AssessmentOverlayFragment) :
    BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Counts every broadcast, including ones whose action matches no branch.
        fragment.broadcastsReceived += 1
        Timber.d("broadcasts received ${fragment.broadcastsReceived}")
        
        // A missing or unknown action reaches no branch below, so only the counter and log change.
        val action = intent.getStringExtra("action")
        val sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        
        val hasBadge = sharedPref.getBoolean(context.getString(R.string.assessment_has_badge), false)
        val lockedOut =
            sharedPref.getBoolean(context.getString(R.string.assessment_locked_out), false)
        
        when (action) {
            
            "timerExpired" -> {
                // Badge held and not locked out: show the badge. Locked out: clear both flags so
                // the lockout is over, then ask for the assessment again. Neither flag set: go
                // back.
                if (hasBadge && !lockedOut) {
                    fragment.viewBadge()
                } else if (lockedOut) {
                    with(sharedPref.edit()) {
                        putBoolean(context.getString(R.string.assessment_has_badge), false)
                        putBoolean(context.getString(R.string.assessment_locked_out), false)
                        apply()
                    }
                    // Sent through LocalBroadcastManager, so it is delivered only inside this
                    // app's process.
                    val landingIntent = Intent("assessment-feature-click")
                    landingIntent.putExtra("feature", "assessment")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(landingIntent)
                } else {
                    val landingIntent = Intent("assessment-feature-click")
                    landingIntent.putExtra("feature", "back")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(landingIntent)
                }
            }
            
            "timerInvalidated" -> {
                //Invalidate the active timer.
                fragment.activeTimer?.timerInvalidated()
            }
            
            "oneHourRemaining" -> {
                // Shows the renew button only while a badge is held. Tapping it opens the terms
                // view, which starts a new assessment.
                if (hasBadge) {
                    fragment.mainInflater.findViewById<RelativeLayout>(R.id.renewBadgeButton).visibility =
                        View.VISIBLE
                    fragment.mainInflater.findViewById<RelativeLayout>(R.id.renewBadgeButton)
                        .setOnClickListener {
                            fragment.viewTerms()
                        }
                }
            }
        }
    }
}
