/*
 * Covers the profile page. A picture picked from the gallery is uploaded, its server URL is stored
 * and the image is loaded into the page. A launch with the gotoProfile extra leads, through the
 * update button, to the registration form filled with the user's details.
 */
package com.melrorel.campusshield.main

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.melrorel.campusshield.BASE_URL
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.R
import com.melrorel.campusshield.registration.RegistrationActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.StandInBackend
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

class ProfileTest : ShellCase() {

    @Test
    fun aPickedPictureIsUploadedAndShown() {
        val user = started()
        val main = home()
        val profile = navigate(main, R.id.navigation_profile)
        profile.requireView().findViewById<Button>(R.id.buttonProfilePic).performClick()
        // The button starts an activity for a result, so the pick is answered through
        // receiveResult below.
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)

        // A photo in the phone's gallery, picked there.
        val bytes = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // A real 8×8 JPEG is registered under a new MediaStore URI, so the app reads exactly these
        // bytes when it opens the picked picture.
        val picture = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        })!!
        shadowOf(app.contentResolver).registerInputStream(picture, ByteArrayInputStream(bytes))
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picture))

        // The backend records the stored file name on the user; that name keys the uploaded bytes
        // and ends the public URL.
        until { StandInBackend.inspect { user.userPhoto != null } }
        val name = StandInBackend.inspect { user.userPhoto }
        // The upload must match the picked file byte for byte.
        assertArrayEquals(bytes, StandInBackend.inspect { it.profilePictures[name] })
        until { prefs.getString(key(R.string.profile_pic_url), null) == "$BASE_URL/user_content/profiles/$name" }
        val image = profile.requireView().findViewById<ImageView>(R.id.profileImage)
        // Picasso's dispatcher hands on its decoded pictures in batches, 200 ms of the clock apart.
        until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); image.drawable != null }
    }

    @Test
    fun theProfileAfterAnUpdateOpensTheAccountForm() {
        val user = started()
        val main = launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("gotoProfile", true))
        // The extra makes MainActivity open on ProfileFragment, and the view must exist before the
        // button is looked up.
        until { page(main) is ProfileFragment && page(main)?.view != null }
        page(main)!!.requireView().findViewById<Button>(R.id.buttonUpdateAccount).performClick()
        val update = awaitStarted(RegistrationActivity::class.java)
        assertTrue(update.getBooleanExtra("isUpdatingAccount", false))
        // The user's id travels as an int extra under the user_id key.
        assertEquals(user.id, update.getIntExtra(key(R.string.user_id), 0))
        val form = open(RegistrationActivity::class.java, update)
        assertEquals(user.fullName(), form.findViewById<EditText>(R.id.regFullName).text.toString())
        assertEquals(user.email, form.findViewById<EditText>(R.id.regEmail).text.toString())
    }
}
