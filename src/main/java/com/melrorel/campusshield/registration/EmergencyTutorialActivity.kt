/*
 * Shows the emergency tutorial screen. onCreate inflates the layout, puts a PanicSliderFragment
 * coloured with the app's emergency and primary colours into the slider container, and tints the
 * background grey. onResume reloads the institution logo from shared preferences each time the
 * screen comes back to the foreground.
 */
package com.melrorel.campusshield.registration

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PanicSliderFragment
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.squareup.picasso.Picasso

class EmergencyTutorialActivity : AppCompatActivity(){

    // Setup
    override fun onCreate(savedInstanceState : Bundle?){
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_emergency_tutorial)
        // Panic slider fragment UI
        val slideColor = AppColors(this).appColorEmergency
        val bottomColor = AppColors(this).appColorPrimary
        val panicSlider = PanicSliderFragment.newInstance(true, emergencyColor = slideColor, backgroundColor = bottomColor)
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // replace rather than add: when the activity is recreated, onCreate runs again and swaps
        // out the restored fragment instead of stacking a second slider.
        transaction.replace(R.id.emergencySlider, panicSlider)
        transaction.commit()

        // Background is an offset grey of the primary color
        val tutorialBackground = findViewById<ConstraintLayout>(R.id.tutorialBackground)
        // Color.parseColor throws IllegalArgumentException if the primary colour string is not a
        // valid colour, which would crash onCreate.
        tutorialBackground.setBackgroundColor(getOffsetGrey(Color.parseColor(bottomColor)))
    }

    // Permission results are ignored here
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Grant results are dropped, so nothing on this screen reacts to a permission being
        // allowed or denied.
        return
    }

    //re-asserting API dependant branding
    override fun onResume() {
      super.onResume()

      // Falls back to "" when no logo URL has been stored.
      val bannerUrl = getSharedPreferences(getString(com.melrorel.campusshield.R.string.preference_file_key), Context.MODE_PRIVATE).getString(this.getString(com.melrorel.campusshield.R.string.institution_logo_url) , "")
      // A missing or blank URL skips loading, so the header keeps whatever image the layout
      // defines.
      if(!(bannerUrl.isNullOrBlank())){
        // Picasso fetches the image asynchronously and sets it on the header view once it is
        // loaded.
        Picasso.get().load(bannerUrl).into(findViewById<ImageView>(R.id.tutorialHeaderImage))
      }
    }

}
