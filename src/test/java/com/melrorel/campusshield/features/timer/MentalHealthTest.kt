/*
 * Opens the health feature tile from the main screen and checks that the overlay container becomes
 * visible. It then checks that its close button hides the container and that the close view is
 * gone from the hierarchy.
 */
package com.melrorel.campusshield.features.timer

import android.view.View
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MentalHealthTest : AreaCase() {

    @Test
    fun theHealthTileOpensItsOverlayAndCloseShutsIt() {
        signedIn()
        val main = launch<MainActivity>()
        featureClick("health", "Health")
        val overlay = main.findViewById<View>(R.id.featureOverlay)
        assertEquals(View.VISIBLE, overlay.visibility)

        main.findViewById<View>(R.id.closeMentalHealthOverlay).performClick()
        settle()
        assertEquals(View.GONE, overlay.visibility)
        assertNull(main.findViewById<View>(R.id.closeMentalHealthOverlay))
    }
}
