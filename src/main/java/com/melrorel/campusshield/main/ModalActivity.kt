/*
 * Shows a full-window modal whose header, icon, action button and close text take the app's
 * primary color. The "modalIdentifier" extra selects the texts and the action, and a missing extra
 * falls back to "myLocations", the only identifier setupModal handles. Its action opens
 * MyLocationsActivity; the close button and the action both finish this activity.
 */
package com.melrorel.campusshield.main

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat.startActivity

import com.melrorel.campusshield.R
import com.melrorel.campusshield.accesspoints.MyLocationsActivity
import com.melrorel.campusshield.helpers.AppColors

class ModalActivity : AppCompatActivity() {

    /**
     * Any identifier other than "myLocations" leaves the layout's default texts and no
     * action-button listener.
     */
    var modalIdentifier = ""

    override fun onCreate( savedInstanceState: Bundle? ) {
        super.onCreate( savedInstanceState )
        setContentView( R.layout.modal )
        // The color string is parsed with Color.parseColor, so a value that method rejects makes
        // onCreate throw.
        val primaryColor = AppColors(this).getAppColorPrimary()
        val color = Color.parseColor( primaryColor )
        findViewById<ConstraintLayout>( R.id.header ).setBackgroundColor( color )
        findViewById<TextView>( R.id.modalImage ).setTextColor( color )
        findViewById<ConstraintLayout>( R.id.modalActionButton ).setBackgroundColor( color )
        findViewById<TextView>( R.id.modalCloseButtonText ).setTextColor( color )
        modalIdentifier = intent.getStringExtra( "modalIdentifier" )
            ?: "myLocations"
        // setupModal runs after the colors are applied and after modalIdentifier is read, because
        // its when-branch depends on that field.
        setupModal()
        // The window is stretched to the display's full pixel width and height, so the modal
        // covers the screen.
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics( dm );
        val width = dm.widthPixels;
        val height = dm.heightPixels;
        window.setLayout( width, height )

        findViewById<ConstraintLayout>( R.id.modalCloseButton ).setOnClickListener(object: View.OnClickListener { override fun onClick(view: View){
            finish()
        }})
    }

    private fun setupModal()
    {
        when( modalIdentifier ) {
            "myLocations" -> {
                findViewById<TextView>( R.id.headerText ).apply {
                    text = getString( R.string.myLocations_header_text )
                }
                findViewById<TextView>( R.id.upperText ).apply {
                    text = getString( R.string.myLocations_upper_text )
                }
                findViewById<TextView>( R.id.lowerText ).apply {
                    text = getString( R.string.myLocations_lower_text )
                }
                findViewById<TextView>( R.id.modalActionButtonText ).apply {
                    text = getString( R.string.myLocations_actionButton_text )
                }
                findViewById<TextView>( R.id.modalCloseButtonText ).apply {
                    text = getString( R.string.myLocations_closeButton_text )
                }
                findViewById<ConstraintLayout>( R.id.modalActionButton ).setOnClickListener(object: View.OnClickListener { override fun onClick(view: View){
                    val intent = Intent( this@ModalActivity, MyLocationsActivity::class.java )
                    startActivity(this@ModalActivity, intent, null)
                    // Finishing after the start removes the modal, so going back from
                    // MyLocationsActivity does not return to it.
                    finish()
                }})
            }
        }
    }
}
