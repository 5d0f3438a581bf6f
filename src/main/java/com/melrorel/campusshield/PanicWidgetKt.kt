package com.melrorel.campusshield

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Color
import android.media.RingtoneManager
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getOffsetGrey

import kotlin.math.floor

/**
 * Shared across PanicWidget instances because each broadcast may get a new receiver; lost if the
 * process dies.
 */
var timerActive = false
var hasResponded = false

/**
 * Minimum width in dp as reported by the launcher; it is 0 when the option is absent.
 */
fun getWidgetWidth(appWidgetManager: AppWidgetManager, appWidgetId: Int): Int {
    return appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
}

fun getWidgetHeight(appWidgetManager: AppWidgetManager, appWidgetId: Int): Int {
    return appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
}

fun getRemoteViews(widget: PanicWidget, context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
    val sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    val institutionSettingsJson = sharedPreferences?.getString(context.getString(R.string.institution_settings), "")
    // A missing preference gives "" to the deserializer.
    val institutionSettings = (Store()).deserializeInstitutionSettings(institutionSettingsJson)
    val appColorPrimary = Color.parseColor(AppColors(context).appColorPrimary)
    val appColorPrimaryOffset = getOffsetGrey(appColorPrimary)
    val appColorEmergency = Color.parseColor(AppColors(context).appColorEmergency)

    // With the slider disabled, the widget only launches the app and shows no panic controls.
    if (!institutionSettings.emergencySliderEnabled) {
        val views = RemoteViews(context.packageName, R.layout.panic_widget_disabled).apply {
            setTextViewText(R.id.appwidget_idle_text, context.getString(R.string.launch_app, context.getString(R.string.app_name)))
            setInt(R.id.widget_panic_button_large_view, "setBackgroundColor", appColorPrimary)
            setOnClickPendingIntent(R.id.widget_panic_button_large, widget.getPendingSelfIntent(context, widget.launchApp))
        }
        return views
    }

    val defaultWidth = 70
    val buffer = 30
    // Columns = floor((width - 30) / 70). For example, 320 dp gives 4 (medium), 380 dp gives 5
    // (large), and 0 dp gives -1 (small).
    val numberOfPanelableColumns = floor((getWidgetWidth(appWidgetManager, appWidgetId)*1.0-buffer)/defaultWidth).toInt()
    // These thresholds must match the branches below, because each branch sets view ids that exist
    // only in its own layout.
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
        // Confirmation is shown only while the timer runs with no response yet; if hasResponded is
        // already set, no branch matches and visibility stays as the layout defines it.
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
        // Clears the old handlers before attaching new ones; the PendingIntents are then rebuilt
        // so "yes" carries the current confirmationToken.
        views.setOnClickPendingIntent(R.id.widget_panic_button_large, null)
        views.setOnClickPendingIntent(R.id.widget_confirmation_yes_button_large_view, null)
        views.setOnClickPendingIntent(R.id.widget_confirmation_no_button_large_view, null)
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
    // Fixed id, so repeated failures replace a single notification instead of stacking.
    mNotificationManager.notify(7773, builder.build()) // Push Notification ID
}

/**
 * Builds the views again and applies them; onUpdate calls this even after the guarded attempt
 * fails.
 */
fun updateAppWidget(widget: PanicWidget, context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    val views = getRemoteViews(widget, context, appWidgetManager, appWidgetId)
    appWidgetManager.updateAppWidget(appWidgetId, views)
}
