/*
 * On the boot broadcast, rebuilds the assessment reminder from state saved in shared preferences.
 * If the user holds a badge or is locked out, and an expiry time was stored, it builds a
 * notification through App with badge or lockout wording and schedules it under the "assessment"
 * tag for that expiry. Any other broadcast is ignored.
 */
package com.melrorel.campusshield.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.melrorel.campusshield.App
import com.melrorel.campusshield.R

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            val sharedPrefs = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE
            )

            val hasBadge = sharedPrefs.getBoolean(context.getString(R.string.assessment_has_badge), false)
            val lockedOut = sharedPrefs.getBoolean(context.getString(R.string.assessment_locked_out), false)
            val badgeExpire = sharedPrefs.getLong(context.getString(R.string.assessment_expire_date), 0L)
            // The elvis fallback covers a key that is stored but reads back as null, so the name
            // passed into the message is never null.
            val featureName = sharedPrefs.getString(
                context.getString(R.string.assessment_feature_name), "Self Assessment"
            ) ?: "Self Assessment"

            // An expiry of 0 is the default for a missing key and means no expiry was stored, so
            // nothing is scheduled.
            if ((hasBadge || lockedOut) && badgeExpire != 0L) {
                if (hasBadge) {
                    val title = context.getString(R.string.assessment_pushnote_badge_title)
                    val small = context.getString(R.string.assessment_pushnote_badge_shortMessage)
                    val long = context.getString(R.string.assessment_pushnote_badge_content, featureName)
                    val notification = App.applicationContext().getNotification(title, small, long)
                    // The delay is the stored expiry minus now, in milliseconds; for example, an
                    // expiry at 10:00 read at 9:30 gives 1,800,000. If the expiry has already
                    // passed, the value is negative.
                    App.applicationContext().scheduleNotification(
                        notification, badgeExpire - System.currentTimeMillis(), "assessment"
                    )
                }
                else if (!hasBadge) {
                    // This branch is reached only when hasBadge is false, so lockedOut must be
                    // true, and the lockout wording is used.
                    val title = context.getString(R.string.assessment_pushnote_lockout_title)
                    val small = context.getString(R.string.assessment_pushnote_lockout_shortMessage)
                    val long = context.getString(R.string.assessment_pushnote_lockout_content, featureName)
                    val notification = App.applicationContext().getNotification(title, small, long)
                    App.applicationContext().scheduleNotification(
                        notification, badgeExpire - System.currentTimeMillis(), "assessment"
                    )
                }
            }
        }
    }

}
