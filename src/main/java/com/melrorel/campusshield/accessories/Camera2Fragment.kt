package com.melrorel.campusshield.accessories

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.media.ImageReader
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.melrorel.campusshield.R

import kotlin.math.abs

/**
 * Streams the camera during a panic. The capture session feeds a preview and an ImageReader; each
 * frame from the reader goes to a [VideoStreamer], which leaves it in PanicService for the hub.
 * The host must implement [OnFragmentInteractionListener]; it is told to close the stream when
 * the user closes it or when no camera can be opened.
 */
class Camera2Fragment : CameraFramesFragment() {
    private var listener: OnFragmentInteractionListener? = null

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

    /**
     * Ends the capture; the last frame stays on screen until the host closes the stream.
     */
    fun stopStreaming() {
        streamingStopped = true
        closeCamera()
    }

    /**
     * Once stopStreaming has run, onResume and the surface listener can no longer start a new
     * capture.
     */
    override fun mayOpenCamera(context: Context) = !streamingStopped

    override fun cameraUnavailable() {
        listener?.closeVideoStream()
    }

    override fun cameraChosen(characteristics: CameraCharacteristics) {
        // A camera that reports no orientation is treated as already upright.
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        isFrontFacing = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
    }

    // Frames are sent as they come, so a small frame about STREAM_WIDTH wide is taken.
    override fun frameSize(sizes: Array<Size>): Size = sizes.minBy { abs(it.width - STREAM_WIDTH) }

    /**
     * Each frame is encoded on the camera thread; frames that arrive meanwhile are skipped, since
     * acquireLatestImage takes only the newest one.
     */
    override fun onFrame(reader: ImageReader) {
        reader.acquireLatestImage()?.let {
            // run() is called directly, so encoding happens on the camera thread before the next
            // frame is taken.
            VideoStreamer(it, frameRotation()).run()
        }
    }

    /**
     * Degrees to turn a frame so that it stands upright for the way the device is held.
     */
    private fun frameRotation(): Int {
        // When the fragment has no activity, the rotation is null and counts as 0.
        val displayRotation = when (activity?.windowManager?.defaultDisplay?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // Kotlin's % keeps the sign of the left side, so +360 keeps the back-camera result in
        // 0..359. For example, a back sensor at 90 with the display at 90 gives (90 - 90 + 360) %
        // 360 = 0, and a front sensor at 270 with the display at 90 gives (270 + 90) % 360 = 0.
        return if (isFrontFacing) {
            (sensorOrientation + displayRotation) % 360
        } else {
            (sensorOrientation - displayRotation + 360) % 360
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Only hosts that can close the stream may hold this fragment, since both the close
            // button and a missing camera rely on it.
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
