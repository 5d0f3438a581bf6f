package com.melrorel.campusshield.accessories

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.isPermissionGranted

private const val CAMERA_PERMISSION_REQUEST_CODE = 11118

// Frames larger than this only slow the decoding down.
private const val MAX_PREVIEW_WIDTH = 1280
private const val MAX_PREVIEW_HEIGHT = 720

/**
 * Shows the back camera's preview and reads QR codes from its frames with zxing. The first code
 * read goes to the host's codeFound; the host's closeCamera is called when the camera can't be
 * used.
 */
class Camera2ScannerFragment : CameraFramesFragment() {
    private var listener: OnFragmentInteractionListener? = null
    private var hasRequestedPermission = false
    private val qrCodeReader = QRCodeReader()
    /**
     * This is written on the camera thread, which is a new thread after each resume. Once set, it
     * stays set for the life of the fragment, so only one code is ever passed on.
     */
    @Volatile private var hasFoundCode = false

    override fun onFrame(reader: ImageReader) {
        val image = reader.acquireLatestImage() ?: return
        // The Y plane of a YUV_420_888 frame is the grey picture zxing reads. Rows are copied one
        // by one because a row in the buffer may be longer than the image is wide.
        val width = image.width
        val height = image.height
        val plane = image.planes[0]
        val buffer = plane.buffer
        // Only width bytes are taken from each row. For example, with width 1280 and rowStride
        // 1344, row r starts at r * 1344 in the buffer but at r * 1280 here.
        val luminance = ByteArray(width * height)
        for (row in 0 until height) {
            buffer.position(row * plane.rowStride)
            buffer.get(luminance, row * width, width)
        }
        // The image is closed before decoding so the two-image reader can take the next frame
        // while zxing works.
        image.close()

        // This check comes after close so that every acquired image is still released once a code
        // has been found.
        if (hasFoundCode) {
            return
        }
        // The crop is the whole frame, and false means the picture is not mirrored.
        val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
        try {
            val result = qrCodeReader.decode(BinaryBitmap(HybridBinarizer(source)))
            hasFoundCode = true
            // Decoding runs on the camera thread, but the host is called on the UI thread.
            activity?.runOnUiThread { listener?.codeFound(result.text) }
        } catch (e: ReaderException) {
            // No readable code in this frame
        } finally {
            // reset clears the reader's state so that each frame is decoded on its own.
            qrCodeReader.reset()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_camera2_scanner, container, false)
        textureView = view.findViewById(R.id.scannerPreview)
        return view
    }

    // The permission is asked once; a refusal ends the scanning.
    override fun mayOpenCamera(context: Context): Boolean {
        if (!isPermissionGranted(context, Manifest.permission.CAMERA)) {
            if (!hasRequestedPermission) {
                hasRequestedPermission = true
                // The answer arrives in onRequestPermissionsResult, which opens the camera; until
                // then this returns false.
                requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
            }
            return false
        }
        return true
    }

    override fun cameraUnavailable() {
        listener?.closeCamera()
    }

    // The largest frame size within the limit, or the smallest offered if none is.
    override fun frameSize(sizes: Array<Size>): Size =
        sizes.filter { it.width <= MAX_PREVIEW_WIDTH && it.height <= MAX_PREVIEW_HEIGHT }.maxByOrNull { it.width * it.height }
            ?: sizes.minBy { it.width * it.height }

    override fun configure(request: CaptureRequest.Builder) {
        // Continuous autofocus keeps a code sharp as the phone moves towards it.
        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If the fragment was paused or the surface is not ready, onResume or the surface
                // listener opens the camera later.
                if (isResumed && textureView.isAvailable) {
                    openCamera()
                }
            } else {
                listener?.closeCamera()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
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
        fun codeFound(code: String)
        fun closeCamera()
    }
}
