package com.melrorel.campusshield.accessories

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.melrorel.campusshield.R

import timber.log.Timber

import kotlin.math.abs

/**
 * Streams the camera during a panic. The capture session feeds a preview and an ImageReader; each
 * frame from the reader goes to a [VideoStreamer], which leaves it in PanicService for the hub.
 * The host must implement [OnFragmentInteractionListener]; it is told to close the stream when
 * the user closes it or when no camera can be opened.
 */
class Camera2Fragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null

    private lateinit var textureView: TextureView

    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null

    // Camera callbacks and frame encoding run on this thread, off the UI thread.
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    private var sensorOrientation = 0
    private var isFrontFacing = false

    // Set by stopStreaming, so that returning to the screen does not open the camera again.
    private var streamingStopped = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_camera2, container, false)
        textureView = view.findViewById(R.id.cameraPreview)
        view.findViewById<Button>(R.id.closeVideoStream).setOnClickListener {
            listener?.closeVideoStream()
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        if (streamingStopped) {
            return
        }
        startBackgroundThread()
        // The preview surface may not exist yet; the camera then opens once it does.
        if (textureView.isAvailable) {
            openCamera()
        } else {
            textureView.surfaceTextureListener = surfaceTextureListener
        }
    }

    override fun onPause() {
        closeCamera()
        super.onPause()
    }

    /**
     * Ends the capture; the last frame stays on screen until the host closes the stream.
     */
    fun stopStreaming() {
        streamingStopped = true
        closeCamera()
    }

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            openCamera()
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
    }

    private fun openCamera() {
        val manager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // The back camera films the surroundings; any other camera is used only when there is
            // no back camera.
            val cameraId = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: manager.cameraIdList.firstOrNull()

            if (cameraId == null) {
                Timber.e("No camera to stream from")
                listener?.closeVideoStream()
                return
            }

            val characteristics = manager.getCameraCharacteristics(cameraId)
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            isFrontFacing = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

            // Frames are sent as they come, so a small frame about STREAM_WIDTH wide is taken.
            // Every camera2 device offers YUV_420_888 output.
            val size = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                .getOutputSizes(ImageFormat.YUV_420_888)
                .minBy { abs(it.width - STREAM_WIDTH) }

            imageReader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2).apply {
                setOnImageAvailableListener(onImageAvailableListener, backgroundHandler)
            }
            manager.openCamera(cameraId, stateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Timber.e("Could not open the camera: ${e.message}")
            listener?.closeVideoStream()
        }
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            cameraDevice = camera
            startCaptureSession(camera)
        }

        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            Timber.e("Camera error $error")
            camera.close()
            cameraDevice = null
            activity?.runOnUiThread { listener?.closeVideoStream() }
        }
    }

    private fun startCaptureSession(camera: CameraDevice) {
        val reader = imageReader ?: return
        val texture = textureView.surfaceTexture ?: return
        try {
            texture.setDefaultBufferSize(reader.width, reader.height)
            val previewSurface = Surface(texture)

            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            request.addTarget(previewSurface)
            request.addTarget(reader.surface)

            camera.createCaptureSession(listOf(previewSurface, reader.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // The camera may have been closed while the session was being set up.
                    if (cameraDevice == null) {
                        return
                    }
                    captureSession = session
                    try {
                        session.setRepeatingRequest(request.build(), null, backgroundHandler)
                    } catch (e: CameraAccessException) {
                        Timber.e("Could not start the stream: ${e.message}")
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Timber.e("Could not configure the camera for streaming")
                    activity?.runOnUiThread { listener?.closeVideoStream() }
                }
            }, backgroundHandler)
        } catch (e: CameraAccessException) {
            Timber.e("Could not start the stream: ${e.message}")
        }
    }

    /**
     * Each frame is encoded on the camera thread; frames that arrive meanwhile are skipped, since
     * acquireLatestImage takes only the newest one.
     */
    private val onImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        reader.acquireLatestImage()?.let {
            VideoStreamer(it, frameRotation()).run()
        }
    }

    /**
     * Degrees to turn a frame so that it stands upright for the way the device is held.
     */
    private fun frameRotation(): Int {
        val displayRotation = when (activity?.windowManager?.defaultDisplay?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        return if (isFrontFacing) {
            (sensorOrientation + displayRotation) % 360
        } else {
            (sensorOrientation - displayRotation + 360) % 360
        }
    }

    private fun startBackgroundThread() {
        val thread = HandlerThread("CameraStream")
        thread.start()
        backgroundThread = thread
        backgroundHandler = Handler(thread.looper)
    }

    private fun closeCamera() {
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        imageReader?.close()
        imageReader = null
        backgroundThread?.quitSafely()
        backgroundThread = null
        backgroundHandler = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun closeVideoStream()
    }

    companion object {
        private const val STREAM_WIDTH = 640
    }
}
