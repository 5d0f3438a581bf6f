/*
 * Shows an overlay that offers emergency and non-emergency chat, each visible only when enabled
 * for the context, and starts ChatRoomActivity as a new chat of the chosen type. onAttach runs
 * before onCreateView: it loads the app colors and requires the host to implement
 * OnFragmentInteractionListener. Its closeOverlay is called by the close button and after either
 * chat is started. Both service buttons share one rounded background in the primary color.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.ChatRoomActivity
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.emergencyChatEnabled
import com.melrorel.campusshield.helpers.nonEmergencyChatEnabled

/**
 * Bundle keys for the two string arguments, written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * The views of fragment_chat_contact_overlay that onCreateView uses, looked up on its root view.
 */
private val View.buttonCloseView: TextView get() = findViewById(R.id.buttonCloseView)
private val View.emergencyServices: View get() = findViewById(R.id.emergencyServices)
private val View.nonEmergencyServices: View get() = findViewById(R.id.nonEmergencyServices)

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [ChatContactsOverlayFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 */
class ChatContactsOverlayFragment : Fragment() {
    // Set from the arguments bundle in onCreate; they stay null when the fragment has no
    // arguments.
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null
    // These start at the app-wide constants and are overwritten from AppColors in onAttach, before
    // onCreateView reads primaryColor.
    private var primaryColor: String = APP_COLOR_PRIMARY
    private var emergencyColor: String = APP_COLOR_EMERGENCY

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
        // Inflated with attachToRoot false, so the fragment manager adds the returned view to the
        // container.
        val view: View = inflater.inflate(R.layout.fragment_chat_contact_overlay, container, false)
        view.buttonCloseView.setTextColor(Color.parseColor(primaryColor))
        view.buttonCloseView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.closeOverlay()
            }
        })
        /**
         * Rounded background with the given hex color and corner radius.
         * */
        fun createRoundedCornerDrawable(color: String, 
            radius: Float): Drawable {
            // GradientDrawable defaults to a rectangle, so the radius rounds its corners;
            // parseColor throws IllegalArgumentException for a color string it can't parse.
            val shape = GradientDrawable()
            shape.setCornerRadius(radius)
            shape.setColor(Color.parseColor(color))

            return shape
        }

        // backgrounds 
        val emergencyDrawable = createRoundedCornerDrawable(primaryColor, 10f)

        // Show only the chat services that are enabled
        view.emergencyServices.visibility = if (emergencyChatEnabled(context)) View.VISIBLE else View.GONE
        view.nonEmergencyServices.visibility = if (nonEmergencyChatEnabled(context)) View.VISIBLE else View.GONE

        // The same Drawable instance backs both buttons, so any change made to it shows on both.
        view.emergencyServices.background = emergencyDrawable
        view.nonEmergencyServices.background = emergencyDrawable

        view.emergencyServices.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The extras tell ChatRoomActivity to open a new chat of type emergency; the other
                // button differs only in its chatType value.
                val intent = Intent(v?.context, ChatRoomActivity::class.java)
                intent.putExtra("isNewChat", true)
                intent.putExtra("chatType", "emergency")
                v?.context?.startActivity(intent)
                listener?.closeOverlay()
            }
        })
        view.nonEmergencyServices.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(v?.context, ChatRoomActivity::class.java)
                intent.putExtra("isNewChat", true)
                intent.putExtra("chatType", "nonEmergency")
                v?.context?.startActivity(intent)
                listener?.closeOverlay()
            }
        })

        return view
    }

    override fun onAttach(context: Context) {
        // Colors are read before super.onAttach and the listener check, so they are set even when
        // that check throws.
        val appColors = AppColors(context)
        this.primaryColor = appColors.appColorPrimary
        this.emergencyColor = appColors.appColorEmergency

        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // A host without the interface fails when it attaches rather than on the first click.
            throw RuntimeException(
                context.toString()
                        + " must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment so it can ask them to close the overlay.
     */
    interface OnFragmentInteractionListener {
        fun closeOverlay()
    }

    companion object {
        /**
         * Puts both strings in the arguments bundle, which the system keeps when it re-creates the
         * fragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ChatContactsOverlayFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
