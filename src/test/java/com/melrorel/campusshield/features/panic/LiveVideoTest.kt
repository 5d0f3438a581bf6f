/*
 * Covers the live video stream started from the emergency screen during a panic that dispatch has
 * answered. startStream presses the stream button, checks the CAMERA request the activity made,
 * grants the permission and then delivers the result by hand. It then waits for the
 * Camera2Fragment in R.id.videoStream to resume. Frames are injected by setting
 * PanicService.getInstance().bytes and advancing the main looper. StandInBackend's panic record
 * counts the frames it receives, keeps the last one and holds the streaming flag. The second test
 * runs the looper past an hour to reach the time-limit notice.
 */
package com.melrorel.campusshield.features.panic

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.Camera2Fragment
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.services.PanicService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.StandInBackend
import java.time.Duration

class LiveVideoTest : PanicCase() {

    /**
     * as? gives null once the container is empty, which the first test waits for after the stream
     * closes.
     */
    private fun streamFragment(screen: EmergencyActivity) = screen.supportFragmentManager.findFragmentById(R.id.videoStream) as? Camera2Fragment

    /** The stream button, pressed before the camera is allowed; the user allows it. */
    private fun startStream(screen: EmergencyActivity): Camera2Fragment {
        val button = screen.findViewById<View>(R.id.startStreamingButton)
        assertTrue(button.isShown)
        button.performClick()
        // Robolectric only records the request. The test grants the permission on the shadow app
        // and then calls onRequestPermissionsResult with the same code and permissions, as the
        // system would once the user allows it.
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(11120, request.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        screen.onRequestPermissionsResult(11120, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        until { streamFragment(screen)?.isResumed == true }
        return streamFragment(screen)!!
    }

    @Test
    fun theStreamButtonTellsDispatchAndFramesReachIt() {
        val user = signedInWithSettings()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        atCampus()
        val raised = answeredPanic(user.email)
        val (screen, panic) = raised.screen to raised.panic
        val camera = startStream(screen)
        // The backend marks the panic as streaming once the stream has started.
        until { StandInBackend.inspect { panic.streaming } }

        // Robolectric's camera gives no frames; each frame as VideoStreamer leaves it goes out to dispatch once.
        for (frame in listOf("/9j/frame", "/9j/next")) {
            PanicService.getInstance().bytes = frame
            // Each frame needs main-looper time to be picked up and sent. 200 ms is given before
            // the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            until { StandInBackend.inspect { panic.lastFrame } == frame }
        }
        // Extra time for any repeated send. The count staying at 2 shows that each value went out
        // once, not on every tick.
        settle(300)
        assertEquals(2, StandInBackend.inspect { panic.frames })

        // The preview surface comes up; with no camera on this device the stream closes.
        camera.requireView().findViewById<TextureView>(R.id.cameraPreview).surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(false), 640, 480)
        // The fragment leaves R.id.videoStream when the stream closes, and the backend then clears
        // the streaming flag.
        until { streamFragment(screen) == null }
        until { StandInBackend.inspect { !panic.streaming } }
        // A frame still on its way after Close goes nowhere.
        PanicService.getInstance().bytes = "/9j/late"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        settle(300)
        // The late frame adds nothing: the count is still the 2 sent while streaming.
        assertEquals(2, StandInBackend.inspect { panic.frames })
    }

    @Test
    fun anHourOfStreamingEndsTheStreamWithANotice() {
        val user = signedInWithSettings()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        atCampus()
        val screen = answeredPanic(user.email).screen
        startStream(screen)
        // 61 minutes of main-looper time, one minute past an hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(notice.isShowing)
        assertEquals("Video stream paused due to time limit or availability of disk space.", shadowOf(notice).message.toString())
    }
}
