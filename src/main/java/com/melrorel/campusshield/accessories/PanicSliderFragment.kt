/*
 * Shows a slide-to-trigger control: the user drags a coloured handle along a rounded track, and
 * letting go near the right end either starts the emergency flow or, in tutorial mode, opens the
 * safety-PIN screen. onCreate reads the newInstance arguments and onCreateView swaps the labels
 * for tutorial mode. onViewCreated installs a one-shot layout listener that styles the views and
 * measures the drag bounds. The touch listener shares initialX, farthestLeft, farthestRight and
 * phoneOffset with that layout step. It moves the handle, a phone label and a grey overlay that
 * grows behind the handle, then animates them back after release.
 */
package com.melrorel.campusshield.accessories

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melrorel.campusshield.App
import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.helpers.darkenColorBy
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.registration.SafetyPinActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them.
 */
private const val ARG_IS_TUTORIAL = "isTutorial"
private const val EMERGENCY_COLOR = "emergencyColor"
private const val BACKGROUND_COLOR = "backgroundColor"

/**
 * A simple [Fragment] subclass.
 * Use the [PanicSliderFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PanicSliderFragment : Fragment() {
    private var isTutorial: Boolean = false
    // Color for emergency button
    private var emergencyColor: String = APP_COLOR_EMERGENCY
    // Base color the slider track and text tones are derived from
    private var backgroundColor: String = APP_COLOR_PRIMARY

    /**
     * These four are set by the layout listener in onViewCreated and stay 0 until the first layout
     * pass measures the views.
     */
    var initialX : Float = 0f
    var farthestLeft : Float = 0f
    var farthestRight : Float = 0f
    /**
     * Horizontal shift that centres the phone label over the drag handle.
     */
    var phoneOffset : Float = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isTutorial = it.getBoolean(ARG_IS_TUTORIAL)
            // getString with a default keeps the APP_COLOR constants when a key is missing from
            // the arguments.
            backgroundColor = it.getString(BACKGROUND_COLOR, backgroundColor)
            emergencyColor = it.getString(EMERGENCY_COLOR, emergencyColor)
        }
    }
    /**
     * Attached to the drag handle only, so viewLocal is always that handle and event.rawX is the
     * finger's screen position.
     */
    var dragListener : View.OnTouchListener = object : View.OnTouchListener
    {

        override fun onTouch(viewLocal: View?, event: MotionEvent): Boolean {
            // Subtracting half the handle width keeps the handle centred under the finger. For
            // example, rawX 300 with a handle 120 wide gives x = 240.
            val x = event.rawX - viewLocal!!.width/2
            // Position of the handle kept within the track
            var clampedX = x
            // Keeps the handle inside [farthestLeft, farthestRight], which is [0, track width −
            // handle width].
            if (x < farthestLeft) {
                clampedX = farthestLeft
            } else if (x > farthestRight) {
                clampedX = farthestRight
            }

            if (event.action == MotionEvent.ACTION_MOVE) {
                viewLocal.x = clampedX
                val sliderPhone : TextView = requireView().findViewById(R.id.sliderPhone)
                sliderPhone.x = clampedX + phoneOffset
                val viewSlider : View = requireView().findViewById(R.id.viewDrag)
                // The overlay reaches the handle's right edge minus 50 px and is capped at the
                // track width minus 50. For example, on a 600 px track with a 120 px handle at
                // clampedX 200, the overlay is 270 wide; at clampedX 480 the sum 600 is not above
                // 600, so it is 550.
                var width = clampedX.toInt() + viewSlider.width
                if (width > requireView().findViewById<ConstraintLayout>(R.id.sliderLayout).width) {
                    width = requireView().findViewById<ConstraintLayout>(R.id.sliderLayout).width - 50
                } else {
                    width -= 50
                }

                // Replacing the layout params, rather than changing a width, also resets the
                // overlay's height to the track height.
                val parms = ConstraintLayout.LayoutParams(width, requireView().findViewById<ConstraintLayout>(R.id.sliderLayout).height)
                requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).layoutParams = parms
            }

            if (event.action == MotionEvent.ACTION_UP) {
                // Uses the unclamped x, so dragging past the right end gives a negative difference
                // and still triggers. For example, with farthestRight 480, a release at x 440
                // triggers (40 < 50) but one at x 400 does not.
                if (farthestRight - x < 50) {
                    // Returns right away, so in tutorial mode the handle is not reset and the
                    // overlay is not animated back.
                    if (isTutorial) {
                        startActivity(Intent(context, SafetyPinActivity::class.java))
                        return true
                    } else {
                        // While a safety timer runs, the panic goes out as a local broadcast
                        // instead of opening EmergencyActivity.
                        if (App.applicationContext().activeSafetyTimer) {
                            broadcastPanicAttempt()
                        } else {
                            startActivity(Intent(context, EmergencyActivity::class.java))
                        }
                    }
                    // Puts the handle and phone label back at their start positions after a
                    // one-second pause, leaving the triggered state visible briefly.
                    GlobalScope.launch {
                        delay(1000)
                        requireView().findViewById<View>(R.id.viewDrag).x = initialX
                        val sliderPhone : TextView? = requireView().findViewById(R.id.sliderPhone)
                        sliderPhone!!.x = initialX + phoneOffset
                    }
                    // Shrinks the overlay from its current width back to the resting width (handle
                    // width − 50) that onViewCreated set.
                    val anim = ValueAnimator.ofInt(requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).width, requireView().findViewById<View>(R.id.viewDrag).width - 50)
                    anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {

                        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                            val number = valueAnimator.animatedValue as Int
                            val sliderLayoutLP = requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).layoutParams
                            sliderLayoutLP.width = number
                            requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).layoutParams = sliderLayoutLP
                        }
                    })
                    anim.duration = 1500
                    anim.start()
                } else {
                    // Below the threshold, the handle and phone label animate back toward initialX
                    // over 250 ms and the overlay shrinks in step.
                    ObjectAnimator.ofFloat(viewLocal, "translationX", initialX).apply {
                        duration = 250
                        start()
                    }

                    ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.sliderPhone), "translationX", initialX).apply {
                        duration = 250
                        start()
                    }
                    val anim = ValueAnimator.ofInt(requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).width, requireView().findViewById<View>(R.id.viewDrag).width - 50)
                    anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                            val number = valueAnimator.animatedValue as Int
                            val sliderLayoutLP = requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).layoutParams
                            sliderLayoutLP.width = number
                            requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).layoutParams = sliderLayoutLP
                        }
                    })
                    anim.duration = 250
                    anim.start()
                }
            }

            return true
        }

    }

    /**
     * The touch listener is attached at the end of this method. The bounds it clamps against are
     * only filled in once the first layout pass runs the listener below.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val vto : ViewTreeObserver = requireView().findViewById<View>(R.id.viewDrag).viewTreeObserver
        // Sizes are 0 before layout, so styling and measuring wait for onGlobalLayout.
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Guards against the callback arriving after the fragment's view is gone, when
                // requireView would throw.
                if (this@PanicSliderFragment.view?.findViewById<View>(R.id.viewDrag) != null) {
                    val obs : ViewTreeObserver = requireView().findViewById<View>(R.id.viewDrag).viewTreeObserver
                    // Removes itself at once so the styling and bounds are computed a single time
                    // and not on every later layout.
                    obs.removeOnGlobalLayoutListener(this)
                    val cornerDraw = GradientDrawable()
                    // A corner radius of half the root height gives pill-shaped ends to the
                    // handle, the track and the overlay.
                    cornerDraw.cornerRadius = (view!!.height.toFloat() / 2)
                    cornerDraw.setColor(Color.parseColor(emergencyColor))

                    requireView().findViewById<View>(R.id.viewDrag).background = cornerDraw

                    val cornerSliderLayout = GradientDrawable()
                    cornerSliderLayout.cornerRadius = (view.height.toFloat() / 2)
                    cornerSliderLayout.setColor(darkenColorBy(getOffsetGrey(Color.parseColor(backgroundColor)), 2.0f))
                    requireView().findViewById<ConstraintLayout>(R.id.sliderLayout).background = cornerSliderLayout

                    val cornerDrawBack = GradientDrawable()
                    cornerDrawBack.cornerRadius = (view.height.toFloat() / 2)
                    cornerDrawBack.setColor(Color.DKGRAY)
                    requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).background = cornerDrawBack
                    requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).clipChildren = true
                    // Resting overlay width, handle width − 50, matches the width both release
                    // animations shrink back to.
                    val parms = ConstraintLayout.LayoutParams(requireView().findViewById<View>(R.id.viewDrag).width - 50, requireView().findViewById<ConstraintLayout>(R.id.sliderLayout).height)
                    requireView().findViewById<ConstraintLayout>(R.id.sliderOverlay).layoutParams = parms

                    val sliderTextLeft : TextView = requireView().findViewById(R.id.sliderTextLeft)
                    val sliderTextLeftParams = sliderTextLeft.layoutParams
                    // The left label fills the track space to the right of the resting handle. For
                    // example, track 600 and handle 120 give 480.
                    sliderTextLeftParams.width = requireView().findViewById<ConstraintLayout>(R.id.sliderLayout).width - requireView().findViewById<View>(R.id.viewDrag).width
                    requireView().findViewById<TextView>(R.id.sliderTextLeft).layoutParams = sliderTextLeftParams

                    requireView().findViewById<View>(R.id.viewDrag).height

                    initialX = requireView().findViewById<View>(R.id.viewDrag).x
                    farthestLeft = 0.0f
                    // The right bound puts the handle flush with the track's right edge. For
                    // example, 600 − 120 = 480.
                    farthestRight = (requireView().findViewById<ConstraintLayout>(R.id.sliderLayout).width - requireView().findViewById<View>(R.id.viewDrag).width).toFloat()
                    // Centres the label on the handle. For example, a handle 120 wide and a label
                    // 40 wide give (60 − 20) = 40.
                    phoneOffset = ((requireView().findViewById<View>(R.id.viewDrag).width * 0.5) - (requireView().findViewById<TextView>(R.id.sliderPhone).width * 0.5)).toFloat()

                    // Both label colours are darker shades of the track's grey, at darkenColorBy
                    // amounts 15 and 45, against 2 for the track itself.
                    requireView().findViewById<TextView>(R.id.angleDouble).setTextColor(darkenColorBy(getOffsetGrey(Color.parseColor(backgroundColor)), 15.0f))
                    requireView().findViewById<TextView>(R.id.sliderTextRight).setTextColor(darkenColorBy(getOffsetGrey(Color.parseColor(backgroundColor)), 45.0f))

                    // Scale the phone text with the drag handle on taller handles
                    if (requireView().findViewById<View>(R.id.viewDrag).height > 65.0f) {
                        // The height is in pixels but the size is set in dip. For example, a
                        // handle 100 px high gives a text size of 25 dip.
                        requireView().findViewById<TextView>(R.id.sliderPhone)
                            .setTextSize(
                                TypedValue.COMPLEX_UNIT_DIP,
                                (requireView().findViewById<View>(R.id.viewDrag).height / 4.0f))
                    }
                }
            }
        })

        requireView().findViewById<View>(R.id.viewDrag).setOnTouchListener(dragListener)
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val thisView = inflater.inflate(R.layout.fragment_panic_slider, container, false)
        // Tutorial mode only replaces the two label texts; the slide behaviour differs in the
        // touch listener.
        if (isTutorial) {
            thisView.findViewById<TextView>(R.id.sliderTextLeft)
                .text = getString(R.string.continue_text)
            thisView.findViewById<TextView>(R.id.sliderTextRight)
                .text = getString(R.string.slide_tutorial)
        }
        return thisView
    }

    fun broadcastPanicAttempt() {
        // Receivers registered with LocalBroadcastManager for the action "panic-from-slider" get
        // this. Nothing is sent when the fragment has no context.
        val intent = Intent("panic-from-slider")
        context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param isTutorial Whether the slider is shown in the tutorial.
         * @param emergencyColor Color of the drag handle.
         * @param backgroundColor Base color for the slider track.
         * @return A new instance of fragment PanicSliderFragment.
         */
        @JvmStatic
        fun newInstance(isTutorial : Boolean, emergencyColor : String, backgroundColor: String) =
            PanicSliderFragment().apply {
                // Colours are stored as strings and later passed to Color.parseColor, so they must
                // be in a format it accepts.
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_TUTORIAL, isTutorial)
                    putString(EMERGENCY_COLOR, emergencyColor)
                    putString(BACKGROUND_COLOR, backgroundColor)
                }
            }
    }
}
