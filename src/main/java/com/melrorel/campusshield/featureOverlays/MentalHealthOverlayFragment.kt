package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.AppColors

/**
 * Argument bundle keys, private to this file.
 */
private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"

/**
 * The overlay for the "health" feature, opened by MainActivity's "feature-click" receiver into
 * its featureOverlay frame.
 */
class MentalHealthOverlayFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * This default holds until onAttach replaces it with the app colour.
     */
    private var primaryColor: String = APP_COLOR_PRIMARY

    /**
     * Arguments are optional; without them both params stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_mental_health_overlay, container, false)

        val close = view.findViewById<TextView>(R.id.closeMentalHealthOverlay)
        // onAttach runs before this, so the app colour is already set. Under a host other than
        // MainActivity, the close button does nothing.
        close.setTextColor(Color.parseColor(primaryColor))
        // MainActivity implements no listener for this overlay, so the close button calls its
        // closeOverlay directly, the same method the other overlays reach through their listeners.
        close.setOnClickListener {
            (activity as? MainActivity)?.closeOverlay()
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The colour must be set here, before onCreateView reads it.
        primaryColor = AppColors(context).appColorPrimary
    }
}
