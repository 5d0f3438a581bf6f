/*
 * Shows a loading indicator: one text view spins endlessly around its own centre above a ring
 * whose colour is set separately. The two colours come from the newInstance arguments. The same
 * constants serve both as bundle keys and as fallback colours.
 */
package com.melrorel.campusshield.accessories

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.melrorel.campusshield.R

/**
 * A simple [Fragment] subclass.
 * Use the [SpinnerFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
private const val PRIMARY_SPINNER_COLOR = "#FFFFFF"
/**
 * Each constant is used both as a bundle key and as the colour used when that key has no value.
 */
private const val SECONDARY_SPINNER_COLOR = "#99000000"

class SpinnerFragment : Fragment() {
    private var primarySpinnerColor: String? = null
    private var secondarySpinnerColor: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments both fields stay null and the same fallbacks in onCreateView apply
        // instead.
        arguments?.let {
            // A colour stored under the key wins; a missing key falls back to the constant.
            primarySpinnerColor = it.getString(PRIMARY_SPINNER_COLOR) ?: PRIMARY_SPINNER_COLOR
            secondarySpinnerColor = it.getString(SECONDARY_SPINNER_COLOR) ?: SECONDARY_SPINNER_COLOR
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_spinner, container, false)

        // Rotates from 0 to 359 degrees around the view's centre (0.5 of its own width and
        // height). Each turn takes 750 ms at constant speed, repeated with no end.
        val animator = RotateAnimation(
            0.0f,
            359.0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        animator.duration = 750
        animator.interpolator = LinearInterpolator()
        animator.repeatCount = Animation.INFINITE

        val loadingThird = view.findViewById<TextView>(R.id.spinnerThird)
        loadingThird.startAnimation(animator)

        val spinnerCircle = view.findViewById<TextView>(R.id.spinnerCircle)
        // The secondary colour goes to the ring and the primary colour to the spinning part; null
        // fields fall back to the constants.
        spinnerCircle.setTextColor(Color.parseColor(secondarySpinnerColor ?: SECONDARY_SPINNER_COLOR))

        val spinnerThird = view.findViewById<TextView>(R.id.spinnerThird)
        spinnerThird.setTextColor(Color.parseColor(primarySpinnerColor ?: PRIMARY_SPINNER_COLOR))

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    companion object {
        @JvmStatic
        fun newInstance(primaryColor: String, secondaryColor: String) =
            SpinnerFragment().apply {
                // The colours are stored as strings and parsed in onCreateView, so an unparseable
                // value fails there.
                arguments = Bundle().apply {
                    putString(PRIMARY_SPINNER_COLOR, primaryColor)
                    putString(SECONDARY_SPINNER_COLOR, secondaryColor)
                }
            }
    }
}
