/*
 * Each click on the terms control flips the fragment's acceptedTerms flag. When the flag becomes
 * true, the continue button is styled as active in the primary color and given a click handler;
 * otherwise disableTermsContinueButton runs. The continue handler opens role selection and returns
 * the button, flag and checkbox to the unaccepted state.
 */
package com.melrorel.campusshield.featureOverlays

import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.melrorel.campusshield.R

/**
 * Toggles acceptance of the terms and enables the continue button
 * once they are accepted.
 */
class TermsClickListener(private val fragment: AssessmentOverlayFragment) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.apply {

            // Toggle the acceptance state
            acceptedTerms = !acceptedTerms

            // The flag is a non-null Boolean that was just negated, so this branch is the accepted
            // case.
            if (acceptedTerms != false) {
                mainInflater.findViewById<RelativeLayout>(R.id.termsContinueButton)
                    .setBackground(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.button_active,
                            null
                        )
                    )

                mainInflater.findViewById<RelativeLayout>(R.id.termsContinueButton).setBackgroundColor(
                    Color.parseColor(
                        primaryColor
                    )
                )
                mainInflater.findViewById<TextView>(R.id.termsContinueButton_text).setTextColor(
                    Color.parseColor(getString(R.color.activeButtonText))
                )
                mainInflater.findViewById<TextView>(R.id.termsContinueButton_icon).setTextColor(
                    Color.parseColor(getString(R.color.activeButtonText))
                )

                // Continue leads to role selection and resets the terms state
                mainInflater.findViewById<RelativeLayout>(R.id.termsContinueButton)
                    .setOnClickListener(object : View.OnClickListener {

                        override fun onClick(v: View?) {
                            // Each acceptance sets a new listener that replaces the earlier one,
                            // so the button holds one handler at a time.
                            viewRoleSelection()
                            disableTermsContinueButton()

                            // The flag and the checkbox are reset together, so they agree the next
                            // time the terms page is shown.
                            acceptedTerms = false
                            mainInflater.findViewById<CheckBox>(R.id.termsAcceptCheckbox)
                                .setChecked(false)
                        }
                    })
            } else {
                disableTermsContinueButton()
            }
        }
    }
}
