package com.melrorel.campusshield.features.timer

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.SubmitTipActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.Rest
import stubs.backend.StandInBackend
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

class TipTest : AreaCase() {

    /** A phone with a camera app, which the user lets the app use. */
    @Before
    fun cameraOnDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The registered resolve info gives the capture intent an activity to resolve to.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.camera"
                name = "com.example.camera.Capture"
            }
        })
    }

    /**
     * A 64×48 JPEG followed by padding zero bytes, so padding of Rest.MAX_REQUEST_BYTES makes the
     * file larger than that limit.
     */
    private fun photo(padding: Int = 0): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray() + ByteArray(padding)

    /**
     * The user takes a new photo: the camera app writes it to the file behind the URI the app gave
     * (the app's FileProvider shares its external Pictures folder) and returns.
     */
    private fun takePhoto(tip: SubmitTipActivity, bytes: ByteArray) {
        tip.findViewById<Button>(R.id.tipCamera).performClick()
        // The camera button asks first, and its positive button picks the camera; the gallery test
        // uses the neutral button instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(200)
        val capture = shadowOf(tip).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The URI path must be pictures plus one file name, so that name alone locates the file in
        // the external Pictures folder.
        assertEquals(listOf("pictures"), output.pathSegments.dropLast(1))
        File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!).writeBytes(bytes)
        // The result carries no data intent, so the app has to read the photo from the file it
        // named.
        shadowOf(tip).receiveResult(capture.intent, Activity.RESULT_OK, null)
        settle(200)
    }

    private fun attachments(tip: SubmitTipActivity) = tip.findViewById<RecyclerView>(R.id.thumbRecyclerView).adapter!!.itemCount

    @Test
    fun aTipWithAPhotoReachesTheServerWithItsAttachment() {
        val user = signedInWithSettings()
        val main = home()
        featureClick("tip", "Submit a Tip")
        val categories = main.findViewById<RecyclerView>(R.id.tipOverlayRecycler)
        // Five categories come from the backend; row 1 is Theft, which the form's label confirms.
        until { categories.adapter?.itemCount == 5 }
        clickRow(categories, 1)
        val tip = open(SubmitTipActivity::class.java)
        assertEquals("Theft", tip.findViewById<TextView>(R.id.labelCategoryName).text.toString())

        val bytes = photo()
        takePhoto(tip, bytes)
        assertEquals(1, attachments(tip))
        tip.findViewById<EditText>(R.id.tipMessage).setText("A bike was taken from the rack by the gym")
        tip.findViewById<Button>(R.id.tipSubmit).performClick()

        // Waits for the success dialog, whose title shows that the tip was accepted.
        running { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == app.getString(R.string.tip_submitted_successfully) }
        StandInBackend.inspect { s ->
            val sent = s.tips.last()
            assertEquals("A bike was taken from the rack by the gym", sent["message"])
            assertEquals("Theft", sent["categoryName"])
            assertEquals(user.token, sent["mobileAuthToken"])
            // attachmentIds is a comma-separated string; one photo gives one id, and the bytes
            // stored under it must equal the photo exactly.
            val ids = (sent["attachmentIds"] as String).split(",").map { it.toInt() }
            assertEquals(1, ids.size)
            val (attachment, content) = s.attachments[ids[0]]!!
            assertEquals("Tip", attachment["attachmentType"])
            assertArrayEquals(bytes, content)
        }
        // Confirming the success dialog finishes the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(200)
        assertTrue(tip.isFinishing)
    }

    @Test
    fun anEmptyMessageOrARefusedUploadSendsNoTip() {
        signedIn()
        val tip = open(SubmitTipActivity::class.java, Intent(app, SubmitTipActivity::class.java)
            .putExtra("categoryId", 0).putExtra("categoryName", "Other"))
        val submit = tip.findViewById<Button>(R.id.tipSubmit)
        val tipsBefore = StandInBackend.inspect { it.tips.size }

        // Submitting with no message shows the required-message error and leaves the button
        // enabled.
        submit.performClick()
        settle()
        assertTrue(screenText(tip).contains(app.getString(R.string.tip_message_required)))
        assertTrue(submit.isEnabled)

        // A photo over the server's request limit: the upload is refused, and the user may try again.
        takePhoto(tip, photo(Rest.MAX_REQUEST_BYTES))
        assertEquals(1, attachments(tip))
        tip.findViewById<EditText>(R.id.tipMessage).setText("Graffiti on the north dorms")
        submit.performClick()
        // The button becomes enabled again once the refused upload returns, and the spinner must
        // be hidden by then.
        until { submit.isEnabled }
        assertFalse(tip.findViewById<View>(R.id.spinnerBackground).isShown)
        settle()
        assertTrue(screenText(tip).contains(app.getString(R.string.error_no_network)))
        // The upload is logged with HTTP 413, and the tip count is unchanged because no tip was
        // sent.
        StandInBackend.inspect { s ->
            assertEquals(413, s.requestLog.last { it["path"] == "/mobile/uploadfiles" }["status"])
            assertEquals(tipsBefore, s.tips.size)
        }
        // No service start was recorded either, so nothing went on to send the tip in the
        // background.
        assertNull(shadowOf(app).peekNextStartedService())
        // The user tries again: the one photo is sent once.
        submit.performClick()
        until { submit.isEnabled }
        // The form's parts list still holds one entry after the retry, so the refused attempt
        // added no duplicate.
        assertEquals(1, tip.parts.size)
    }

    @Test
    fun aGalleryPhotoWithNoFilePathIsAttached() {
        signedIn()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_PICK).setType("image/*"), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.gallery"
                name = "com.example.gallery.Pick"
            }
        })
        // A gallery that shares the photo's bytes but no path on disk.
        val picked = Uri.parse("content://com.example.gallery/image/7")
        // The content resolver serves the JPEG bytes for this URI, which has no file on disk
        // behind it.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(photo()))
        val tip = open(SubmitTipActivity::class.java, Intent(app, SubmitTipActivity::class.java)
            .putExtra("categoryId", 0).putExtra("categoryName", "Other"))

        tip.findViewById<Button>(R.id.tipCamera).performClick()
        // The neutral button of the first dialog leads to the gallery; the positive button of the
        // dialog that follows confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        settle(200)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(200)
        val pick = shadowOf(tip).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The pick returns only the content URI as data, so an attachment count of 1 shows the
        // form read the photo from the stream.
        shadowOf(tip).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        settle(200)
        assertEquals(1, attachments(tip))
    }

    @Test
    fun twoTipsSentWhileTheFirstWaitsForALocationKeepTheirOwnWords() {
        signedIn()
        // Location is allowed, but the phone does not know where it is yet.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val tipsBefore = StandInBackend.inspect { it.tips.size }
        // Each pass opens a fresh form and submits it, so the second tip goes out while the first
        // may still be waiting for a fix.
        for (message in listOf("Broken light in lot C", "Door propped open at the lab")) {
            val tip = open(SubmitTipActivity::class.java, Intent(app, SubmitTipActivity::class.java)
                .putExtra("categoryId", 0).putExtra("categoryName", "Other"))
            tip.findViewById<EditText>(R.id.tipMessage).setText(message)
            tip.findViewById<Button>(R.id.tipSubmit).performClick()
            host.run()
        }
        // Both tips must arrive, and the set check shows that each carried its own message and not
        // one text twice.
        running(20_000) { StandInBackend.inspect { it.tips.size } == tipsBefore + 2 }
        assertEquals(setOf("Broken light in lot C", "Door propped open at the lab"),
            StandInBackend.inspect { s -> s.tips.drop(tipsBefore).map { it["message"] }.toSet() })
    }
}
