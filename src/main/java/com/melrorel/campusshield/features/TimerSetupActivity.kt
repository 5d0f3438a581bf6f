/*
 * Lets the user choose a safety timer length and describe the activity before starting it. The
 * length is held in minutes, kept between min and max, and the seek bar, the plus and minus
 * buttons and the minutes label each update it and keep the others in step. Once the description
 * is not blank, the start button hides the keyboard, launches SafetyTimerActivity with the contact
 * ids, description and minutes, and finishes this screen. Contact ids and the title come from the
 * launch intent, and the institution logo is reloaded from preferences each time the screen
 * resumes.
 */
package com.melrorel.campusshield.features

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.AppColors
import com.squareup.picasso.Picasso

class TimerSetupActivity : AppCompatActivity() {
    private var contactIds : String = ""
    private var timerTitle: String = "Safety Timer"
    /**
     * Seek range in minutes; with a step of 1 the bar has (120 - 5) / 1 = 115 positions, and
     * position p means 5 + p minutes.
     */
    private val max = 120
    private val min = 5
    private val step = 1
    private var initialProgress = 20
    /**
     * Current choice, starting at 20; this is the value sent as the timer duration.
     */
    private var minutes = initialProgress

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timer_setup)

        val appColor = AppColors(this)
        val accentColor = Color.parseColor(appColor.getAppColorPrimary())

        val header = findViewById<ConstraintLayout>(R.id.headerTimerSetup)
        header.setBackgroundColor(accentColor)

        val extras = intent.extras
        if (extras != null) {
            // Missing extras keep the defaults, so the title falls back to "Safety Timer" and the
            // contact ids stay empty.
            contactIds = extras.getString("contactIds") ?: contactIds
            timerTitle = extras.getString("timerTitle") ?: timerTitle
        }


        findViewById<TextView>(R.id.timerMinutes).text = getString(R.string.safety_timer_minutes, minutes)
        findViewById<TextView>(R.id.timerMinutes).setTextColor(accentColor)

        findViewById<TextView>(R.id.safetyTimerLabel).text = timerTitle


        findViewById<EditText>(R.id.fieldDescribeActivity).hint = getString(R.string.safety_timer_activity_hint)

        // Focuses the description field and forces the keyboard open so the user can type right
        // away.
        findViewById<EditText>(R.id.fieldDescribeActivity).requestFocus()
        findViewById<EditText>(R.id.fieldDescribeActivity).setTextColor(accentColor)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<EditText>(R.id.fieldDescribeActivity).setBackgroundTintList(
            ColorStateList.valueOf(accentColor))
        }
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        findViewById<SeekBar>(R.id.timerSeekBar).progressDrawable.setColorFilter(accentColor,
            PorterDuff.Mode.SRC_IN)
        findViewById<SeekBar>(R.id.timerSeekBar).thumb.setColorFilter(accentColor,
            PorterDuff.Mode.SRC_IN)
        findViewById<SeekBar>(R.id.timerSeekBar).setMax((max - min) / step)
        // Sets position 20 - 5 = 15 for the initial 20 minutes; the listener is attached
        // afterwards, so this call does not pass through it and minutes is already correct.
        findViewById<SeekBar>(R.id.timerSeekBar).setProgress(initialProgress - min)

        findViewById<SeekBar>(R.id.timerSeekBar).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean){
                    // Maps a bar position back to minutes, e.g. progress 15 gives 5 + 15 * 1 = 20.
                    minutes = (min + (progress * step))
                    findViewById<TextView>(R.id.timerMinutes).text = getString(R.string.safety_timer_minutes, minutes)
                    }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            }
        )

        findViewById<Button>(R.id.plusMinuteButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Clamps at max, so at 120 a tap leaves the value unchanged; setProgress(minutes -
                // min) matches the bar mapping only while step is 1, and it fires
                // onProgressChanged, which works out the same minutes again.
                minutes = if (minutes < max) minutes + 1 else minutes
                findViewById<TextView>(R.id.timerMinutes).text = getString(R.string.safety_timer_minutes, minutes)
                findViewById<SeekBar>(R.id.timerSeekBar).setProgress(minutes - min)
            }
        })

        findViewById<Button>(R.id.minusMinuteButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Clamps at min, so at 5 a tap leaves the value unchanged.
                minutes = if (minutes > min) minutes - 1 else minutes
                findViewById<TextView>(R.id.timerMinutes).text = getString(R.string.safety_timer_minutes, minutes)
                findViewById<SeekBar>(R.id.timerSeekBar).setProgress(minutes - min)
            }
        })

        findViewById<Button>(R.id.buttonStartTimer).setBackgroundColor(accentColor)
        findViewById<Button>(R.id.buttonStartTimer).setTextColor(Color.WHITE)
        findViewById<Button>(R.id.buttonStartTimer).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?){
                // An empty or whitespace-only description ignores the tap, so no timer starts
                // without one.
                if( findViewById<EditText>(R.id.fieldDescribeActivity).text.isBlank()) return
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.fieldDescribeActivity).windowToken, 0)
                val intent = Intent(this@TimerSetupActivity, SafetyTimerActivity::class.java)
                // Starts the timer screen as a new task with the chosen values as extras.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("contactIds", contactIds)
                intent.putExtra("description", findViewById<EditText>(R.id.fieldDescribeActivity).text.toString())
                intent.putExtra("duration", minutes)
                startActivity(intent)
                // Finishing removes the setup screen so it is not left beneath the running timer.
                finish()
            }
        })

        // Right-to-left layouts get the right-pointing chevron for the exit control.
        if (resources.getBoolean(R.bool.is_right_to_left)) {
            findViewById<TextView>(R.id.exitTimerSetup).text = getString(R.string.fa_chevron_right)
        }
        findViewById<TextView>(R.id.exitTimerSetup).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?){
                // The keyboard was forced open in onCreate, so it is hidden before leaving.
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.fieldDescribeActivity).windowToken, 0)
                finish()
            }
        })
    }

    override fun onResume(){
        super.onResume()
        val sp = this.getSharedPreferences(
            getString(R.string.preference_file_key),
            Context.MODE_PRIVATE
            )
        // A missing or blank URL leaves the header logo as it is; otherwise Picasso loads the
        // image into it.
        val url = sp.getString(getString(R.string.institution_logo_url), "")
        if(!url.isNullOrBlank())
            Picasso.get().load(url).into(findViewById<ImageView>(R.id.timerSetupHeaderLogo))
    }

}
