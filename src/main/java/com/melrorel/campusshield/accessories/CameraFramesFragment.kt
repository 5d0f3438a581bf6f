/*
 * Opens one camera, runs a repeating capture into the preview on textureView and into an
 * ImageReader, and tears it all down again, while subclasses choose the frame size and handle
 * frames through the abstract hooks. onResume starts a handler thread and then opens the camera,
 * either at once or when the surface texture appears. openCamera builds the ImageReader and asks
 * CameraManager for the device, and stateCallback then starts the capture session on that thread.
 * The ImageReader also marks the camera as open: openCamera returns while it is set, and
 * closeCamera clears it along with the thread, so each onResume must start a new thread before the
 * next open.
 */
package com.melrorel.campusshield.accessories

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.fragment.app.Fragment

import timber.log.Timber

/**
 * What the live-video stream and the QR scanner share: the back camera (any other only when there
 * is none) shown on [textureView], each frame also going to an ImageReader, with the camera's
 * callbacks on a thread of their own.
 */
abstract class CameraFramesFragment : Fragment() {
    /**
     * The subclass must assign this in onCreateView, because onResume reads it and an unassigned
     * lateinit throws.
     */
    protected lateinit var textureView: TextureView

    /**
     * Set only in stateCallback.onOpened; null also means the camera was closed, which
     * onConfigured checks.
     */
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Non-null from openCamera until closeCamera. openCamera returns while it is set, so a second
     * call, from the texture listener or a permission result, does not open the camera twice.
     */
    private var imageReader: ImageReader? = null

    /**
     * A new one is made on every onResume and quit in closeCamera; the reader listener, device
     * callbacks and session callbacks all run on its looper.
     */
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    /** The frame size to take, from the YUV_420_888 sizes the camera offers. */
    protected abstract fun frameSize(sizes: Array<Size>): Size

    /** Each new frame, on the camera thread. */
    protected abstract fun onFrame(reader: ImageReader)

    /** The camera can't be used: there is none, or it could not be opened or configured. */
    protected abstract fun cameraUnavailable()

    /** Whether the camera may be opened now. */
    protected open fun mayOpenCamera(context: Context) = true

    /** The chosen camera, before it is opened. */
    protected open fun cameraChosen(characteristics: CameraCharacteristics) {}

    /** Settings of the repeating request beyond its two targets. */
    protected open fun configure(request: CaptureRequest.Builder) {}

    override fun onResume() {
        super.onResume()
        // The thread must exist before openCamera, which hands backgroundHandler to the reader and
        // to CameraManager.
        startBackgroundThread()
        // The preview surface may not exist yet; the listener opens the camera once it does.
        if (textureView.isAvailable) {
            openCamera()
        } else {
            // The listener is installed only when the texture is not ready, and it opens the
            // camera once it is.
            textureView.surfaceTextureListener = surfaceTextureListener
        }
    }

    override fun onPause() {
        // The device is released each time the fragment leaves the foreground; onResume opens it
        // again.
        closeCamera()
        super.onPause()
    }

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            openCamera()
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

        // Returning true lets the TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
    }

    @SuppressLint("MissingPermission")
    protected fun openCamera() {
        // A detached fragment has no context, so nothing is opened.
        val context = context ?: return
        // Skipped while a reader already exists or while the subclass refuses, for example while a
        // permission request is pending.
        if (imageReader != null || !mayOpenCamera(context)) {
            return
        }
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // The first back-facing id wins; for example, with ids "0" (front) and "1" (back), "1"
            // is chosen.
            val cameraId = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: manager.cameraIdList.firstOrNull()
            if (cameraId == null) {
                Timber.e("No camera to open")
                // This runs on the caller's thread, unlike the callback failures below, which are
                // posted to the UI thread.
                cameraUnavailable()
                return
            }

            val characteristics = manager.getCameraCharacteristics(cameraId)
            // Called before frameSize and before the device opens, so subclass state is ready when
            // the first frame arrives.
            cameraChosen(characteristics)
            // Every camera2 device offers YUV_420_888 output.
            val size = frameSize(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                .getOutputSizes(ImageFormat.YUV_420_888))

            // At most two images can be held at once, so onFrame must close each image it
            // acquires, or the reader stops delivering frames.
            imageReader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2).apply {
                setOnImageAvailableListener({ onFrame(it) }, backgroundHandler)
            }
            // The result arrives on the background thread in stateCallback.
            manager.openCamera(cameraId, stateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Timber.e("Could not open the camera: ${e.message}")
            // Clears the reader built above and the thread, so a later openCamera can start over;
            // onResume has to run again first.
            closeCamera()
            cameraUnavailable()
        }
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // Stored before the session starts, so that onConfigured finds it non-null.
            cameraDevice = camera
            startCaptureSession(camera)
        }

        override fun onDisconnected(camera: CameraDevice) {
            // The reader is kept, so openCamera does nothing until closeCamera runs, as it does in
            // onPause.
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            Timber.e("Camera error $error")
            camera.close()
            cameraDevice = null
            // Posted to the UI thread, where openCamera also reports this, so hosts always hear of
            // it on one thread.
            activity?.runOnUiThread { cameraUnavailable() }
        }
    }

    private fun startCaptureSession(camera: CameraDevice) {
        // Returns if closeCamera cleared the reader, or the texture went away, before the device
        // finished opening.
        val reader = imageReader ?: return
        val texture = textureView.surfaceTexture ?: return
        try {
            // Sizes the preview buffer to the reader's size, so both targets take the same output
            // size.
            texture.setDefaultBufferSize(reader.width, reader.height)
            val previewSurface = Surface(texture)

            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            request.addTarget(previewSurface)
            request.addTarget(reader.surface)
            // Subclass settings go into the builder before onConfigured builds it.
            configure(request)

            // The session must list every surface that the request targets.
            camera.createCaptureSession(listOf(previewSurface, reader.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // The camera may have been closed while the session was being set up.
                    if (cameraDevice == null) {
                        return
                    }
                    captureSession = session
                    try {
                        // No capture callback is given; frames reach subclasses only through the
                        // reader.
                        session.setRepeatingRequest(request.build(), null, backgroundHandler)
                    } catch (e: CameraAccessException) {
                        Timber.e("Could not start the camera: ${e.message}")
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Timber.e("Could not configure the camera")
                    activity?.runOnUiThread { cameraUnavailable() }
                }
            }, backgroundHandler)
        } catch (e: CameraAccessException) {
            // Only logged; cameraUnavailable is not called on this path.
            Timber.e("Could not start the camera: ${e.message}")
        }
    }

    private fun startBackgroundThread() {
        val thread = HandlerThread("CameraFrames")
        thread.start()
        backgroundThread = thread
        backgroundHandler = Handler(thread.looper)
    }

    protected fun closeCamera() {
        // The session closes before its device, and the reader closes once the camera no longer
        // writes to it.
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        imageReader?.close()
        imageReader = null
        // quitSafely lets messages that are already due, such as a pending frame, run before the
        // looper stops.
        backgroundThread?.quitSafely()
        backgroundThread = null
        backgroundHandler = null
    }
}
