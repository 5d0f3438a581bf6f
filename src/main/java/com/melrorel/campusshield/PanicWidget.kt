/*
 * A home-screen widget that puts a panic button behind a yes/no confirmation open for about four
 * seconds. Tapping the button raises the prompt, schedules a timeout broadcast and creates a fresh
 * token, which only the yes button's pending intent carries; a yes with a matching token while the
 * window is open launches EmergencyActivity. The file-level token and the timerActive and
 * hasResponded flags are shared by onReceive, which changes them, and getRemoteViews, which reads
 * them to choose the buttons to draw. Each change calls updateWidgets, whose broadcast comes back
 * through onReceive into onUpdate to rebuild every widget.
 */
package com.melrorel.campusshield

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getOffsetGrey

import java.util.UUID

import kotlin.math.floor

/**
 * Extra under which the yes broadcast carries its token; onReceive compares that value with
 * confirmationToken before acting.
 */
private const val CONFIRMATION_TOKEN_KEY = "confirmationToken"
/**
 * Token for the current confirmation window. It is replaced on every prompt and cleared on yes, no
 * and timeout, so a yes arriving outside a window finds null and is ignored.
 */
private var confirmationToken: String? = null

/**
 * True from the prompt until yes, no or the timeout; getRemoteViews uses it with hasResponded to
 * choose between the idle and confirmation states.
 */
var timerActive = false
/**
 * Set by yes and no so that the timeout that follows skips its "cancelled" toast; the timeout
 * branch sets it back to false.
 */
var hasResponded = false

/**
 * Implementation of App Widget functionality.
 */
class PanicWidget : AppWidgetProvider() {
    /**
     * These action strings are matched in onReceive, and getPendingSelfIntent turns each one into
     * a broadcast back to this provider.
     */
    val launchApp = "launchApp"
    val promptAreYouSure = "areYouSure"
    private val promptTimeout = "areYouSure_timedOut"
    val yes = "yes"
    val no = "no"
    /**
     * Extra that holds the widget ids in the broadcast from updateWidgets. It is not the
     * framework's own ids extra, so super.onReceive ignores it and onReceive handles it itself.
     */
    val WIDGET_IDS_KEY = "mywidgetproviderwidgetids"

    /**
     * Each widget is pushed twice: first inside the try, where a failure posts the failedPanic
     * notification, then through updateAppWidget, which is outside the try, so an exception there
     * reaches the caller.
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

    /**
     * The widget's width selects the layout, so a resize triggers the same rebuild as onUpdate
     * before the superclass handler runs.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        try {
            appWidgetManager.updateAppWidget(appWidgetId, getRemoteViews(this, context, appWidgetManager, appWidgetId))
        } catch (ex: Exception) {
            failedPanic(context)
        }
        updateAppWidget(this, context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * "Panic" gives an activity intent that opens EmergencyActivity with panicType 2; every other
     * action becomes a broadcast to this class. All of them use request code 0, and Intent
     * matching ignores extras, so broadcasts differ only by action.
     */
    fun getPendingSelfIntent(context: Context, action: String): PendingIntent {
        if (action == "Panic") {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.component = ComponentName(context.packageName, EmergencyActivity::class.java.name)
            intent.putExtra("panicType", 2)
            return PendingIntent.getActivity(context, 0, intent, 0)
        }
        val intent = Intent(context, this.javaClass)
        intent.action = action
        // FLAG_UPDATE_CURRENT replaces the extras of an existing yes PendingIntent with the latest
        // token. Without it, the old token would stay and the match in onReceive would fail.
        if (action == yes) {
            intent.putExtra(CONFIRMATION_TOKEN_KEY, confirmationToken)
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return PendingIntent.getBroadcast(context, 0, intent, 0)
    }

    /**
     * The super call handles the framework's standard widget broadcasts; the internal refresh
     * broadcast is handled by the WIDGET_IDS_KEY check below.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        if (intent.hasExtra(WIDGET_IDS_KEY)) {
            val ids = intent.extras?.getIntArray(WIDGET_IDS_KEY)
            if (ids != null) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                this.onUpdate(context, appWidgetManager, ids)
            }
        }
        when {
            // With no panic active, this opens a confirmation window. With a panic already under
            // way, confirmation is skipped and the emergency screen opens directly.
            promptAreYouSure == intent.action -> {
                if (!App.applicationContext().activePanic) {
                    val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // The RTC alarm runs on wall-clock time and does not wake the device. On
                    // recent Android versions set() is inexact, so the timeout can arrive later
                    // than 4000 ms.
                    alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 4000, getPendingSelfIntent(context, promptTimeout))
                    Toast.makeText(context, R.string.are_you_sure, Toast.LENGTH_SHORT).show()
                    // The token is set before updateWidgets, so the yes button drawn in the next
                    // render carries this value.
                    confirmationToken = UUID.randomUUID().toString()
                    hasResponded = false
                    timerActive = true
                    updateWidgets(context)
                } else {
                    getPendingSelfIntent(context, "Panic").send()
                }
            }
            // A yes counts only while the window is open, no earlier answer was given and the
            // token matches. The state is cleared before anything is sent, so a second tap finds a
            // null token and is dropped.
            yes == intent.action -> {
                val expectedToken = confirmationToken
                if (timerActive && !hasResponded && expectedToken != null &&
                        expectedToken == intent.getStringExtra(CONFIRMATION_TOKEN_KEY)) {
                    confirmationToken = null
                    timerActive = false
                    hasResponded = true
                    Toast.makeText(context, R.string.notify_officials, Toast.LENGTH_SHORT).show()
                    getPendingSelfIntent(context, "Panic").send()
                    updateWidgets(context)
                }
            }
            // The alarm is not cancelled here. When it fires later, the timeout branch sees
            // hasResponded and shows no toast, then resets the flags to idle.
            no == intent.action -> {
                confirmationToken = null
                timerActive = false // Important to update the timer here!
                hasResponded = true // kills 4 seconds early
                Toast.makeText(context, R.string.cancelling_widget_panic, Toast.LENGTH_SHORT).show()
                updateWidgets(context)
            }
            // This branch always returns everything to idle, including after yes or no. The toast
            // appears only when the window closed with no answer.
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
            // Used by the layout shown when the emergency slider is disabled; it opens
            // MainActivity through a one-off pending intent.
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
     * Rendering is not done here: this broadcasts every id of this provider under WIDGET_IDS_KEY,
     * and onReceive then runs onUpdate for them.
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

/**
 * Gives the option's minimum width in dp, or 0 if the options bundle does not contain it.
 */
fun getWidgetWidth(appWidgetManager: AppWidgetManager, appWidgetId: Int): Int {
    return appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
}

fun getWidgetHeight(appWidgetManager: AppWidgetManager, appWidgetId: Int): Int {
    return appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
}

/**
 * Loads the institution settings from shared preferences on every call. When the emergency slider
 * is disabled it returns a single button that launches the app, and none of the panic state is
 * drawn.
 */
fun getRemoteViews(widget: PanicWidget, context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
    val sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    val institutionSettingsJson = sharedPreferences?.getString(context.getString(R.string.institution_settings), "")
    val institutionSettings = (Store()).deserializeInstitutionSettings(institutionSettingsJson)
    val appColorPrimary = Color.parseColor(AppColors(context).appColorPrimary)
    val appColorPrimaryOffset = getOffsetGrey(appColorPrimary)
    val appColorEmergency = Color.parseColor(AppColors(context).appColorEmergency)

    if (!institutionSettings.emergencySliderEnabled) {
        return RemoteViews(context.packageName, R.layout.panic_widget_disabled).apply {
            setTextViewText(R.id.appwidget_idle_text, context.getString(R.string.launch_app, context.getString(R.string.app_name)))
            setInt(R.id.widget_panic_button_large_view, "setBackgroundColor", appColorPrimary)
            setOnClickPendingIntent(R.id.widget_panic_button_large, widget.getPendingSelfIntent(context, widget.launchApp))
        }
    }

    val defaultWidth = 70
    val buffer = 30
    // Example: a width of 250 dp gives (250-30)/70 = 3.14, floored to 3, so the medium layout is
    // used. A width of 380 gives 5, the large layout. A missing width of 0 gives floor(-0.43) =
    // -1, the small layout.
    val numberOfPanelableColumns = floor((getWidgetWidth(appWidgetManager, appWidgetId)*1.0-buffer)/defaultWidth).toInt()
    val views: RemoteViews = when {
        numberOfPanelableColumns > 4 -> {
            RemoteViews(context.packageName, R.layout.panic_widget)
        }
        numberOfPanelableColumns >= 3 -> {
            RemoteViews(context.packageName, R.layout.panic_widget_medium)
        }
        else -> {
            RemoteViews(context.packageName, R.layout.panic_widget_small)
        }
    }
    when {
        // After yes or no, timerActive is false, so the second branch draws the idle state. The
        // third branch shows yes/no only while the window is open.
        App.applicationContext().activePanic -> {
            views.setViewVisibility(R.id.widget_panic_icon, View.GONE)
        }
        !App.applicationContext().activePanic && !timerActive -> {
            views.setViewVisibility(R.id.widget_confirmation, View.GONE)
            views.setViewVisibility(R.id.widget_panic_icon, View.VISIBLE)
        }
        !App.applicationContext().activePanic && timerActive && !hasResponded -> {
            views.setViewVisibility(R.id.widget_confirmation, View.VISIBLE)
        }
        else -> { /* This should never happen.. */ }
    }
    // Each size has the same three states. An active panic uses the primary color, idle uses the
    // emergency color, and in the confirmation state yes gets the emergency color and no the
    // offset grey.
    if (numberOfPanelableColumns > 4) { // Place a standard size panic button on home screen
        when {
            App.applicationContext().activePanic -> {
                views.setTextViewText(R.id.appwidget_idle_text, context.getString(R.string.appwidget_active_panic))
                views.setViewVisibility(R.id.widget_panic_button_large, View.VISIBLE)
                views.setInt(R.id.widget_panic_button_large_view, "setBackgroundColor", appColorPrimary)
            }
            !App.applicationContext().activePanic && !timerActive -> {
                views.setTextViewText(R.id.appwidget_idle_text, context.getString(R.string.slide_in_emergency))
                views.setViewVisibility(R.id.widget_panic_button_large, View.VISIBLE)
                views.setInt(R.id.widget_panic_button_large_view, "setBackgroundColor", appColorEmergency)
            }
            !App.applicationContext().activePanic && timerActive && !hasResponded -> {
                views.setViewVisibility(R.id.widget_panic_button_large, View.GONE)
                views.setInt(R.id.widget_confirmation_yes_button_large_view, "setBackgroundColor", appColorEmergency)
                views.setInt(R.id.widget_confirmation_no_button_large_view, "setBackgroundColor", appColorPrimaryOffset)
            }
        }
        // All three click handlers are attached whatever state is visible. The yes intent is
        // rebuilt on every render so that it carries the current token.
        views.setOnClickPendingIntent(R.id.widget_panic_button_large, null)
        views.setOnClickPendingIntent(R.id.widget_confirmation_yes_button_large_view, null)
        views.setOnClickPendingIntent(R.id.widget_confirmation_no_button_large_view, null)
        // During an active panic this tap still sends the prompt action, which onReceive turns
        // into a direct launch of the emergency screen.
        views.setOnClickPendingIntent(R.id.widget_panic_button_large, widget.getPendingSelfIntent(context, widget.promptAreYouSure))
        views.setOnClickPendingIntent(R.id.widget_confirmation_yes_button_large_view, widget.getPendingSelfIntent(context, widget.yes))
        views.setOnClickPendingIntent(R.id.widget_confirmation_no_button_large_view, widget.getPendingSelfIntent(context, widget.no))
    } else if (numberOfPanelableColumns >= 3) { // Place a medium size panic button on home screen
        when {
            App.applicationContext().activePanic -> {
                views.setTextViewText(R.id.appwidget_idle_text, context.getString(R.string.appwidget_active_panic))
                views.setViewVisibility(R.id.widget_panic_button_medium, View.VISIBLE)
                views.setInt(R.id.widget_panic_button_medium_view, "setBackgroundColor", appColorPrimary)
            }
            !App.applicationContext().activePanic && !timerActive -> {
                views.setTextViewText(R.id.appwidget_idle_text, context.getString(R.string.slide_in_emergency))
                views.setViewVisibility(R.id.widget_panic_button_medium, View.VISIBLE)
                views.setInt(R.id.widget_panic_button_medium_view, "setBackgroundColor", appColorEmergency)
            }
            !App.applicationContext().activePanic && timerActive && !hasResponded -> {
                views.setViewVisibility(R.id.widget_panic_button_medium, View.GONE)
                views.setInt(R.id.widget_confirmation_yes_button_medium_view, "setBackgroundColor", appColorEmergency)
                views.setInt(R.id.widget_confirmation_no_button_medium_view, "setBackgroundColor", appColorPrimaryOffset)
            }
        }
        views.setOnClickPendingIntent(R.id.widget_panic_button_medium, null)
        views.setOnClickPendingIntent(R.id.widget_confirmation_yes_button_medium_view, null)
        views.setOnClickPendingIntent(R.id.widget_confirmation_no_button_medium_view, null)
        views.setOnClickPendingIntent(R.id.widget_panic_button_medium, widget.getPendingSelfIntent(context, widget.promptAreYouSure))
        views.setOnClickPendingIntent(R.id.widget_confirmation_yes_button_medium_view, widget.getPendingSelfIntent(context, widget.yes))
        views.setOnClickPendingIntent(R.id.widget_confirmation_no_button_medium_view, widget.getPendingSelfIntent(context, widget.no))
    } else { // Place a small panic button on home screen
        when {
            App.applicationContext().activePanic -> {
                views.setTextViewText(R.id.small_appwidget_idle_text, context.getString(R.string.small_appwidget_active_panic))
                views.setViewVisibility(R.id.widget_panic_button_small, View.VISIBLE)
                views.setInt(R.id.widget_panic_button_small_view, "setBackgroundColor", appColorPrimary)
            }
            !App.applicationContext().activePanic && !timerActive -> {
                views.setTextViewText(R.id.small_appwidget_idle_text, context.getString(R.string.slide_in_emergency))
                views.setViewVisibility(R.id.widget_panic_button_small, View.VISIBLE)
                views.setInt(R.id.widget_panic_button_small_view, "setBackgroundColor", appColorEmergency)
            }
            !App.applicationContext().activePanic && timerActive && !hasResponded -> {
                views.setViewVisibility(R.id.widget_panic_button_small, View.GONE)
                views.setInt(R.id.widget_confirmation_yes_button_small_view, "setBackgroundColor", appColorEmergency)
                views.setInt(R.id.widget_confirmation_no_button_small_view, "setBackgroundColor", appColorPrimaryOffset)
            }
        }
        views.setOnClickPendingIntent(R.id.widget_panic_button_small, null)
        views.setOnClickPendingIntent(R.id.widget_confirmation_yes_button_small_view, null)
        views.setOnClickPendingIntent(R.id.widget_confirmation_no_button_small_view, null)
        views.setOnClickPendingIntent(R.id.widget_panic_button_small, widget.getPendingSelfIntent(context, widget.promptAreYouSure))
        views.setOnClickPendingIntent(R.id.widget_confirmation_yes_button_small_view, widget.getPendingSelfIntent(context, widget.yes))
        views.setOnClickPendingIntent(R.id.widget_confirmation_no_button_small_view, widget.getPendingSelfIntent(context, widget.no))
    }

    return views
}

/**
 * Add notification that no contact was made if the panic widget fails
 */
fun failedPanic(context: Context) {
    // Settings are read only for the local emergency number shown in the message; "911" is used
    // when that number is null.
    val sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    val institutionSettingsJson = sharedPreferences?.getString(context.getString(R.string.institution_settings), "")
    val institutionSettings = (Store()).deserializeInstitutionSettings(institutionSettingsJson)
    val localEmergencyNumber = institutionSettings.localEmergencyNumber
    val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val builder = NotificationCompat.Builder(context, PRIMARY_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher) // notification icon
            .setContentTitle(context.getString(R.string.emergency_panic)) // title for notification
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.emergency_no_contact_made, localEmergencyNumber ?: "911")))  // message for notification
            .setAutoCancel(true) // clear notification after click
            .setSound(notificationSound)
            .setPriority(NotificationCompat.PRIORITY_MAX)
    val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // A fixed id means repeated failures replace one notification rather than stacking several.
    mNotificationManager.notify(7773, builder.build()) // Push Notification ID
}

/**
 * No exception is caught here, so a failure in getRemoteViews or in the push reaches onUpdate or
 * onAppWidgetOptionsChanged.
 */
fun updateAppWidget(widget: PanicWidget, context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    val views = getRemoteViews(widget, context, appWidgetManager, appWidgetId)
    appWidgetManager.updateAppWidget(appWidgetId, views)
}
