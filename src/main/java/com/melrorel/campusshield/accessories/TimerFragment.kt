/*
 * Shows a countdown to an expiry moment given as epoch milliseconds, redrawn once a second on the
 * main looper. newInstance packs the settings into the arguments bundle, onCreate unpacks them,
 * and onCreateView styles the digit labels, then either starts ticking or shows the expired panel
 * at once. Each tick recomputes days, hours, minutes and seconds from the wall clock. It sends a
 * "badge-update" local broadcast once an hour or less remains, and another when the time runs out,
 * after which it stops ticking and swaps in the expired panel. timerInvalidated lets a host put
 * the invalid message in that panel instead.
 */
package com.melrorel.campusshield.accessories

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.melrorel.campusshield.R

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.ChronoUnit

import timber.log.Timber

private const val LARGE_TIMER = "largeTimer"
private const val TEXT_COLOR = "textColor"
private const val EXPIRE_DATE = "expireDate"
private const val ALREADY_EXPIRED = "alreadyExpired"
private const val SHOW_DAYS = "showDays"
private const val EXPIRED_TEXT = "expiredText"

class TimerFragment : Fragment() {

    private var largeTimer = false
    /**
     * Fallback used when the arguments carry no colour; it is passed to Color.parseColor for every
     * label, so any replacement must be a string that parseColor accepts.
     */
    private var textColor = "#000000"
    private var expireDate = LocalDateTime.now()
    private var alreadyExpired = false
    /**
     * Guards the one-hour broadcast; it is not read from the arguments, so each new fragment
     * instance can send it once.
     */
    private var oneHourRemaining = false
    /**
     * Changed at runtime: updateTimer clears it once whole days reach zero, and nothing sets it
     * back to true afterwards.
     */
    private var showDays = false
    private var expiredText = ""

    /**
     * Created in onCreate, so the tick task and onDestroyView depend on onCreate having run first.
     */
    lateinit var mainHandler: Handler
    /**
     * Assigned in onCreateView and read by every drawing method, so those may only run after the
     * view is inflated.
     */
    private lateinit var timerView: View

    private val updateTextTask = object : Runnable {
        override fun run() {
            // Schedule the next tick first so that expireTimer() can cancel it
            mainHandler.postDelayed(this, 1000)
            updateTimer()
        }
    }

    companion object {
        /**
         * expireTime is epoch milliseconds; onCreate turns it into a local date-time in the
         * device's default zone.
         */
        @JvmStatic
        fun newInstance(
                largeTimer: Boolean,
                textColor: String,
                expireTime: Long,
                alreadyExpired: Boolean,
                showDays: Boolean,
                expiredText: String
                ): TimerFragment {
            return TimerFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(LARGE_TIMER, largeTimer)
                    putString(TEXT_COLOR, textColor)
                    putLong(EXPIRE_DATE, expireTime)
                    putBoolean(ALREADY_EXPIRED, alreadyExpired)
                    putBoolean(SHOW_DAYS, showDays)
                    putString(EXPIRED_TEXT, expiredText)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            largeTimer = it.getBoolean(LARGE_TIMER, false)
            textColor = it.getString(TEXT_COLOR) ?: textColor
            // An absent EXPIRE_DATE reads as 0, which is the epoch start and therefore already in
            // the past.
            expireDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(it.getLong(EXPIRE_DATE, 0)), ZoneId.systemDefault())
            alreadyExpired = it.getBoolean(ALREADY_EXPIRED, false)
            showDays = it.getBoolean(SHOW_DAYS, false)
            // The default makes a missing EXPIRED_TEXT come back as an empty string rather than
            // null.
            expiredText = it.getString(EXPIRED_TEXT, "")
        }

        // Bound to the main looper so each tick runs on the UI thread, where the TextViews may be
        // changed.
        mainHandler = Handler(Looper.getMainLooper())

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The ticks draw into this view; a rebuilt view starts them again in onCreateView.
        mainHandler.removeCallbacks(updateTextTask)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        timerView = inflater.inflate(R.layout.fragment_timer, container, false)
        timerView.findViewById<TextView>(R.id.daysText).setTextColor(Color.parseColor(textColor))
        timerView.findViewById<TextView>(R.id.daysSubText).setTextColor(Color.parseColor(textColor))
        timerView.findViewById<TextView>(R.id.hoursText).setTextColor(Color.parseColor(textColor))
        timerView.findViewById<TextView>(R.id.hoursSubText).setTextColor(Color.parseColor(textColor))
        timerView.findViewById<TextView>(R.id.minutesText).setTextColor(Color.parseColor(textColor))
        timerView.findViewById<TextView>(R.id.minutesSubText).setTextColor(Color.parseColor(textColor))
        timerView.findViewById<TextView>(R.id.secondsText).setTextColor(Color.parseColor(textColor))
        timerView.findViewById<TextView>(R.id.secondsSubText).setTextColor(Color.parseColor(textColor))
        timerView.findViewById<TextView>(R.id.daysSep).setTextColor(Color.parseColor(textColor))
        timerView.findViewById<TextView>(R.id.sep1).setTextColor(Color.parseColor(textColor))
        timerView.findViewById<TextView>(R.id.sep2).setTextColor(Color.parseColor(textColor))

        // Sizes are in dip; the separators get a slightly smaller size than the digits.
        if(largeTimer){
            timerView.findViewById<TextView>(R.id.daysText).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48.0f)
            timerView.findViewById<TextView>(R.id.daysSubText).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
            timerView.findViewById<TextView>(R.id.hoursText).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48.0f)
            timerView.findViewById<TextView>(R.id.hoursSubText).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
            timerView.findViewById<TextView>(R.id.minutesText).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48.0f)
            timerView.findViewById<TextView>(R.id.minutesSubText).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
            timerView.findViewById<TextView>(R.id.secondsText).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48.0f)
            timerView.findViewById<TextView>(R.id.secondsSubText).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
            timerView.findViewById<TextView>(R.id.sep1).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 42.0f)
            timerView.findViewById<TextView>(R.id.sep2).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 42.0f)

            // Overrides the textColor set above, but only for the four sub-labels and only in the
            // large layout.
            timerView.findViewById<TextView>(R.id.daysSubText).setTextColor(Color.parseColor("#ababab"))
            timerView.findViewById<TextView>(R.id.hoursSubText).setTextColor(Color.parseColor("#ababab"))
            timerView.findViewById<TextView>(R.id.minutesSubText).setTextColor(Color.parseColor("#ababab"))
            timerView.findViewById<TextView>(R.id.secondsSubText).setTextColor(Color.parseColor("#ababab"))
        }

        // Sets the starting visibility only; updateTimer may hide these frames later once days
        // reach zero.
        if(showDays) {
            timerView.findViewById<LinearLayout>(R.id.daysFrame).visibility = View.VISIBLE
            timerView.findViewById<LinearLayout>(R.id.daysSepFrame).visibility = View.VISIBLE
        }else {
            timerView.findViewById<LinearLayout>(R.id.daysFrame).visibility = View.GONE
            timerView.findViewById<LinearLayout>(R.id.daysSepFrame).visibility = View.GONE
        }
        // An already-expired timer never starts the handler and goes straight to the expired
        // panel.
        if(!alreadyExpired){
            initTimer()
        }else {
            updateExpiredTimer()
        }
        return timerView
    }

    private fun initTimer() {
        // Draws once right away so the digits are filled before the first posted tick runs.
        updateTimer()
        mainHandler.post(updateTextTask)
    }

    private fun updateTimer(){
        val timeNow = LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()), ZoneId.systemDefault())
        // Whole seconds, truncated toward zero; the value is zero or negative once the expiry
        // moment has passed.
        val diff = ChronoUnit.SECONDS.between(timeNow, expireDate)

        // For example, diff = 90061 gives 1 day, 1 hour (3661 / 3600), 1 minute (90061 % 3600 =
        // 61, / 60) and 1 second.
        val days = diff / (60 * 60 * 24)
        val hours = (diff % (60 * 60 * 24)) / (60 * 60)
        val minutes = (diff % (60 * 60)) / 60
        val seconds = diff % 60

        var daysStr = days.toString()
        var hoursStr = hours.toString()
        val minutesStr = minutes.toString()
        val secondsStr = seconds.toString()

        // Once fewer than 24 hours remain, the days frame is hidden and showDays is cleared for
        // the rest of the fragment's life.
        if(days == 0L) {
            if(showDays) {
                timerView.findViewById<LinearLayout>(R.id.daysFrame).visibility = View.GONE
                timerView.findViewById<LinearLayout>(R.id.daysSepFrame).visibility = View.GONE
            }
            showDays = false
        }

        if(showDays) {
            // Pads one digit to two ("7" becomes "07"); longer strings are kept as they are.
            timerView.findViewById<TextView>(R.id.daysText).text = if(daysStr.length != 1)  daysStr else "0$daysStr"
        }else {
            // With days hidden, whole days are folded into the hours, so diff = 90061 shows hours
            // as "25".
            if(days > 0){
                hoursStr = ((days * 24) + hours).toString()
            }
        }

        timerView.findViewById<TextView>(R.id.hoursText).text = if(hoursStr.length != 1)  hoursStr else "0$hoursStr"
        timerView.findViewById<TextView>(R.id.minutesText).text = if(minutesStr.length != 1)  minutesStr else "0$minutesStr"
        timerView.findViewById<TextView>(R.id.secondsText).text = if(secondsStr.length != 1)  secondsStr else "0$secondsStr"

        // Expiry is checked after the digits are drawn, so the final values are set just before
        // the expired panel replaces them.
        if(diff <= 0L) {
            expireTimer()
        }else {
            // Fires on the first tick with an hour or less left, also when a late tick skips the
            // 3600th second or the timer starts under an hour. The flag stops it being sent twice.
            if(!oneHourRemaining && diff <= 3600L){
                oneHourRemaining = true
                oneHourRemaining()
            }
        }
    }

    private fun expireTimer() {
        // The broadcast needs an attached context; when there is none, the ticks are still stopped
        // and the panel is still swapped.
        if(context != null) {
            val expiredIntent = Intent("badge-update")
            expiredIntent.putExtra("action","timerExpired")
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(expiredIntent)
        }
        // Cancels the tick that run() scheduled before calling updateTimer.
        mainHandler.removeCallbacks(updateTextTask)
        updateExpiredTimer()
    }

    /**
     * Hides the countdown and shows the expired panel with the text passed in through the
     * arguments.
     */
    private fun updateExpiredTimer() {
        timerView.findViewById<ConstraintLayout>(R.id.activeTimerContainer).visibility = View.GONE
        timerView.findViewById<ConstraintLayout>(R.id.expiredTimerContainer).visibility = View.VISIBLE
        timerView.findViewById<TextView>(R.id.timerExpiredText).text = expiredText
    }

    /**
     * Does nothing when the fragment is not added. It leaves any scheduled tick in place, so if
     * the countdown later reaches zero, expireTimer replaces this text with expiredText.
     */
    fun timerInvalidated() {
        if(isAdded){
            timerView.findViewById<ConstraintLayout>(R.id.activeTimerContainer).visibility = View.GONE
            timerView.findViewById<ConstraintLayout>(R.id.expiredTimerContainer).visibility = View.VISIBLE
            timerView.findViewById<TextView>(R.id.timerExpiredText).text = getString(R.string.invalid)
        }else { return }
    }

    private fun oneHourRemaining() {
        if(context != null) {
            Timber.d("Sending one hour remaining broadcast to AssessmentOverlayFragment (from badge or lockout timer)")
            // Uses the same "badge-update" action and "action" extra key as expireTimer, so
            // receivers tell the two apart by the extra's value.
            val oneHourIntent =Intent("badge-update")
            oneHourIntent.putExtra("action","oneHourRemaining")
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(oneHourIntent)
        }

    }
}
