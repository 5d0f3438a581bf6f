/*
 * Drives PanicWidget as a launcher would. place binds widget ids from 1 upward and gives each id a
 * minimum width option. It then sends one APPWIDGET_UPDATE broadcast naming all the ids and waits
 * until each id's view is available from the shadow AppWidgetManager. Which panic button a view
 * holds follows its width. The tests go through the confirmation prompt's yes and no, the alarm
 * that resets an unanswered prompt, the shortcut while a panic is active, and the layout used when
 * the institution turns the slider off.
 */
package com.melrorel.campusshield.features.panic

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.PanicWidget
import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PanicWidgetTest : PanicCase() {
    private val manager get() = AppWidgetManager.getInstance(app)

    /** Places widgets of these widths (dp) on the home screen; the launcher asks them to update. */
    private fun place(vararg widths: Int): IntArray {
        // Ids are numbered from 1, so place(400, 250, 100) returns [1, 2, 3]. A later place(250)
        // rebinds id 1.
        val ids = widths.mapIndexed { i, width ->
            (i + 1).also {
                shadowOf(manager).bindAppWidgetId(it, ComponentName(app, PanicWidget::class.java))
                manager.updateAppWidgetOptions(it, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width) })
            }
        }.toIntArray()
        // A single update broadcast names every placed id.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, PanicWidget::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        until { ids.all { shadowOf(manager).getViewFor(it) != null } }
        return ids
    }

    /**
     * Reads the view drawn from the widget's latest RemoteViews. findViewById gives null when that
     * layout has no such view.
     */
    private fun view(id: Int, viewId: Int): View? = shadowOf(manager).getViewFor(id).findViewById(viewId)

    private fun shown(id: Int, viewId: Int) = view(id, viewId)?.visibility == View.VISIBLE

    @Test
    fun yesAfterTheTapSendsAPanicFromTheWidget() {
        signedInWithSettings()
        // Widths 400, 250 and 100 dp show the large, medium and small buttons.
        val (large, medium, small) = place(400, 250, 100).toList()
        assertNotNull(view(large, R.id.widget_panic_button_large))
        assertNotNull(view(medium, R.id.widget_panic_button_medium))
        assertNotNull(view(small, R.id.widget_panic_button_small))
        assertEquals(app.getString(R.string.slide_in_emergency), (view(medium, R.id.appwidget_idle_text) as TextView).text.toString())

        view(medium, R.id.widget_panic_button_medium)!!.performClick()
        until { shown(medium, R.id.widget_confirmation) }
        // Opening the prompt also shows an "are you sure" toast.
        assertEquals(app.getString(R.string.are_you_sure), ShadowToast.getTextOfLatestToast())
        view(medium, R.id.widget_confirmation_yes_button_medium_view)!!.performClick()
        val start = awaitStarted(EmergencyActivity::class.java)
        // The widget's yes starts EmergencyActivity with ACTION_MAIN and panicType 2.
        assertEquals(2, start.getIntExtra("panicType", 0))
        assertEquals(Intent.ACTION_MAIN, start.action)
        until { !shown(medium, R.id.widget_confirmation) }
    }

    @Test
    fun noOrSilenceSendsNothingAndAnActivePanicOpensAtOnce() {
        signedInWithSettings()
        val id = place(250).single()

        view(id, R.id.widget_panic_button_medium)!!.performClick()
        until { shown(id, R.id.widget_confirmation) }
        view(id, R.id.widget_confirmation_no_button_medium_view)!!.performClick()
        until { !shown(id, R.id.widget_confirmation) }
        // Answering no hides the prompt and shows the cancelling toast.
        assertEquals(app.getString(R.string.cancelling_widget_panic), ShadowToast.getTextOfLatestToast())

        // No answer within 4 s: the alarm resets the prompt, and its old "yes" does nothing.
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Fires every alarm scheduled so far before the second prompt is opened.
        alarms.scheduledAlarms.forEach { alarms.fireAlarm(it) }
        view(id, R.id.widget_panic_button_medium)!!.performClick()
        until { shown(id, R.id.widget_confirmation) }
        // Keeps the yes view drawn for this prompt, so it can be clicked after the prompt has been
        // reset.
        val staleYes = view(id, R.id.widget_confirmation_yes_button_medium_view)!!
        // The next scheduled alarm is the prompt's timeout. Firing it hides the prompt and shows
        // the cancelled toast.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        until { !shown(id, R.id.widget_confirmation) }
        assertEquals(app.getString(R.string.cancelled_widget_panic), ShadowToast.getTextOfLatestToast())
        staleYes.performClick()
        settle()
        // nextStarted drains the recorded starts. None of them may be EmergencyActivity.
        assertNull(generateSequence { nextStarted() }.firstOrNull { it.component?.className == EmergencyActivity::class.java.name })

        // During a panic the widget says so, and a tap opens the emergency screen without asking.
        app.activePanic = true
        // Re-placing id 1 makes the widget redraw with the panic flag set.
        place(250)
        // While a panic is active, the idle text reads appwidget_active_panic.
        assertEquals(app.getString(R.string.appwidget_active_panic), (view(id, R.id.appwidget_idle_text) as TextView).text.toString())
        view(id, R.id.widget_panic_button_medium)!!.performClick()
        awaitStarted(EmergencyActivity::class.java)
    }

    @Test
    fun withTheSliderOffTheWidgetOnlyOpensTheApp() {
        signedInWithSettings()
        // The stored settings are read back and the copy with the slider disabled is written with
        // commit. The write completes before the widget is placed and draws.
        val settings = Store().deserializeInstitutionSettings(prefs.getString(key(R.string.institution_settings), ""))
        prefs.edit().putString(key(R.string.institution_settings), Store().serializeInstitutionSettings(settings.copy(emergencySliderEnabled = false))).commit()
        val id = place(250).single()
        // With the slider off, the 250 dp widget has no medium panic button. Its large view shows
        // the launch-app text and opens MainActivity.
        assertNull(view(id, R.id.widget_panic_button_medium))
        assertEquals(app.getString(R.string.launch_app, app.getString(R.string.app_name)),
            (view(id, R.id.appwidget_idle_text) as TextView).text.toString())
        view(id, R.id.widget_panic_button_large)!!.performClick()
        awaitStarted(MainActivity::class.java)
    }
}
