/*
 * Builds the More screen: onAttach loads the app's colors, then onCreateView inflates the layout,
 * tints its background and wires two rows. The contacts row shares a plain-text invitation with
 * store links. The Bluetooth row opens BpbMain, but it is hidden when the stored institution
 * settings turn off the emergency slider. The version label is filled last, and onCreate reads the
 * newInstance arguments into two fields.
 */
package com.melrorel.campusshield.main

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.melrorel.campusshield.APP_COLOR_EMERGENCY
import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.APP_NAME
import com.melrorel.campusshield.APP_STORE_URL
import com.melrorel.campusshield.PLAY_STORE_URL
import com.melrorel.campusshield.Preferences.Store
import com.melrorel.campusshield.R
import com.melrorel.campusshield.bluetooth.BpbMain
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getOffsetGrey

/**
 * Bundle keys that newInstance writes and onCreate reads back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MoreFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null


    /**
     * Fallback colors, which onAttach replaces with AppColors values before onCreateView reads
     * primaryColor.
     */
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
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_more, container, false);

        // Null when the fragment has no context; the settings string below is then null rather
        // than the empty default.
        val sharedPrefs: SharedPreferences? = this.context?.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        val store = Store()
        // Settings are stored as one serialized string under the institution_settings key, and a
        // missing key gives the empty string.
        val prefInstitution =
            store.deserializeInstitutionSettings(
                sharedPrefs?.getString(
                    getString(R.string.institution_settings),
                    ""
                )
            );

        // With the emergency slider off, this row is removed from the layout, so the click
        // listener set below can't fire.
        if (!prefInstitution.emergencySliderEnabled) {
            val bluetooth = view.findViewById<ConstraintLayout>(R.id.manageBluetooth);
            bluetooth.visibility = View.GONE;
        }

        val background = view.findViewById<ConstraintLayout>(R.id.moreBackground)
        // Color.parseColor throws IllegalArgumentException for a string it can't parse, so
        // primaryColor must be a valid color string such as #RRGGBB.
        background.setBackgroundColor(getOffsetGrey(Color.parseColor(primaryColor)));

        val invite = view.findViewById<ConstraintLayout>(R.id.manageContacts);
        invite.setOnClickListener {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND

                // Only apps that take plain text are offered, so the invitation's text arrives.
                type = "text/plain"

                this.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.more_share_title, APP_NAME))
                // The body is four lines joined by newlines: an intro naming the app, a second
                // text line, then the Play Store link and the App Store link.
                this.putExtra(
                    Intent.EXTRA_TEXT,
                    getString(
                        R.string.more_share_body_pt1,
                        APP_NAME
                    ) + "\n" +
                     getString(R.string.more_share_body_pt2) + "\n" +
                     getString(R.string.more_share_body_play_store, PLAY_STORE_URL) + "\n" +
                     getString(R.string.more_share_body_app_store, APP_STORE_URL)
                )
            }
            startActivity(sendIntent)
        }

        // This is the same row as above, fetched again, and it gets the listener whether or not it
        // was hidden.
        val bluetooth = view.findViewById<ConstraintLayout>(R.id.manageBluetooth);
        bluetooth.setOnClickListener {
            val intent = Intent(getContext(), BpbMain::class.java);
            startActivity(intent);
        }

        val version = view.findViewById<TextView>(R.id.versionTextView)
        // The version text is a literal here, so it changes only when this string is edited.
        version.text = getString(R.string.version, "4.0.11")



        return view
    }

    /**
     * onAttach runs before onCreate and onCreateView, so the colors set here are the ones the view
     * uses.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        val appColors = AppColors(context)
        primaryColor = appColors.appColorPrimary
        emergencyColor = appColors.appColorEmergency

    }

    override fun onDetach() {
        super.onDetach()

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment MoreFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MoreFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
