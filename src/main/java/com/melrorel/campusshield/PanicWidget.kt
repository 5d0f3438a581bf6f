package com.melrorel.campusshield

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.melrorel.campusshield.features.EmergencyActivity

import java.util.UUID

/**
 * Key under which the confirmation token travels in the "yes" intent; onReceive compares it
 * against the stored token.
 */
private const val CONFIRMATION_TOKEN_KEY = "confirmationToken"
/**
 * Set on each prompt and cleared on yes, no or timeout, so a "yes" broadcast built before the
 * latest prompt no longer matches.
 */
private var confirmationToken: String? = null

/**
 * Implementation of App Widget functionality.
 */
class PanicWidget : AppWidgetProvider() {
    val launchApp = "launchApp"
    val promptAreYouSure = "areYouSure"
    private val promptTimeout = "areYouSure_timedOut"
    val yes = "yes"
    val no = "no"
    val WIDGET_IDS_KEY = "mywidgetproviderwidgetids"

    /**
     * A failure to build views posts a notification saying no contact was made, then tries the
     * update once more.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            try {
                appWidgetManager.updateAppWidget(appWidgetId, getRemoteViews(this, context, appWidgetManager, appWidgetId))
            } catch (e: Exception) {
                failedPanic(context)
            }
            updateAppWidget(this, context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        try {
            appWidgetManager.updateAppWidget(appWidgetId, getRemoteViews(this, context, appWidgetManager, appWidgetId))
        } catch (ex: Exception) {
            failedPanic(context)
        }
        updateAppWidget(this, context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    fun getPendingSelfIntent(context: Context, action: String): PendingIntent {
        if (action == "Panic") {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.component = ComponentName(context.packageName, EmergencyActivity::class.java.name)
            intent.putExtra("panicType", 2)
            // Request code 0 and no flags: the system reuses an existing matching PendingIntent
            // with its original extras.
            return PendingIntent.getActivity(context, 0, intent, 0)
        }
        val intent = Intent(context, this.javaClass)
        intent.action = action
        if (action == yes) {
            // FLAG_UPDATE_CURRENT replaces the extras on the existing PendingIntent, so the button
            // carries the token of the current prompt and not a stale one.
            intent.putExtra(CONFIRMATION_TOKEN_KEY, confirmationToken)
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return PendingIntent.getBroadcast(context, 0, intent, 0)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // updateWidgets sends its ids under this key, so this broadcast reaches here and triggers
        // a redraw of every listed widget.
        if (intent.hasExtra(WIDGET_IDS_KEY)) {
            val ids = intent.extras?.getIntArray(WIDGET_IDS_KEY)
            if (ids != null) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                this.onUpdate(context, appWidgetManager, ids)
            }
        }
        when {
            promptAreYouSure == intent.action -> {
                // During an active panic the tap skips confirmation and opens EmergencyActivity
                // directly.
                if (!App.applicationContext().activePanic) {
                    val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // RTC does not wake the device; the timeout broadcast arrives about 4000 ms
                    // later, or later still if the device is asleep.
                    alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 4000, getPendingSelfIntent(context, promptTimeout))
                    Toast.makeText(context, R.string.are_you_sure, Toast.LENGTH_SHORT).show()
                    // Set before updateWidgets so the redrawn "yes" button picks up this token.
                    confirmationToken = UUID.randomUUID().toString()
                    hasResponded = false
                    timerActive = true
                    updateWidgets(context)
                } else {
                    getPendingSelfIntent(context, "Panic").send()
                }
            }
            yes == intent.action -> {
                val expectedToken = confirmationToken
                // Accepts only one response, inside the 4 s window, carrying the token from the
                // current prompt; a repeat tap or a leftover intent does nothing.
                if (timerActive && !hasResponded && expectedToken != null &&
                        expectedToken == intent.getStringExtra(CONFIRMATION_TOKEN_KEY)) {
                    // Cleared first so a second "yes" cannot send the panic again.
                    confirmationToken = null
                    timerActive = false
                    hasResponded = true
                    Toast.makeText(context, R.string.notify_officials, Toast.LENGTH_SHORT).show()
                    getPendingSelfIntent(context, "Panic").send()
                    updateWidgets(context)
                }
            }
            no == intent.action -> {
                confirmationToken = null
                timerActive = false // Important to update the timer here!
                // hasResponded stays true until the timeout alarm resets it, so the timeout toast
                // is not shown after a cancel.
                hasResponded = true // kills 4 seconds early
                Toast.makeText(context, R.string.cancelling_widget_panic, Toast.LENGTH_SHORT).show()
                updateWidgets(context)
            }
            // The alarm is never cancelled, so this runs after yes or no too; it resets all state
            // to idle either way.
            promptTimeout == intent.action -> {
                // Only show Toast if no one has responded yet.
                if (timerActive && !hasResponded) {
                    Toast.makeText(context, R.string.cancelled_widget_panic, Toast.LENGTH_LONG).show()
                }
                confirmationToken = null
                hasResponded = false
                timerActive = false
                updateWidgets(context)
            }
            launchApp == intent.action -> {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                intent.component = ComponentName(context.packageName, MainActivity::class.java.name)
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
                pendingIntent.send()
            }
        }
    }

    /**
     * Redraws through a broadcast instead of calling onUpdate directly; the WIDGET_IDS_KEY extra
     * lets onReceive route it.
     */
    fun updateWidgets(context: Context) {
        val widgetManager = AppWidgetManager.getInstance(context)
        val ids = widgetManager.getAppWidgetIds(ComponentName(context, this.javaClass))

        val intent = Intent(context, this.javaClass)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        intent.putExtra(WIDGET_IDS_KEY, ids)
        context.sendBroadcast(intent)
    }
}
