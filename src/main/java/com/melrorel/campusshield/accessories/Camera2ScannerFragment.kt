package com.melrorel.campusshield.accessories

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.isPermissionGranted

import timber.log.Timber

private const val CAMERA_PERMISSION_REQUEST_CODE = 11118

// Frames larger than this only slow the decoding down.
private const val MAX_PREVIEW_WIDTH = 1280
private const val MAX_PREVIEW_HEIGHT = 720

/**
 * Shows the back camera's preview and reads QR codes from its frames with zxing. The first code
 * read goes to the host's codeFound; the host's closeCamera is called when the camera can't be
 * used.
 */
class Camera2ScannerFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var textureView: TextureView
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    private var previewSize = Size(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT)
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    private var hasRequestedPermission = false
    private val qrCodeReader = QRCodeReader()
    @Volatile private var hasFoundCode = false

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            openCamera()
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        }

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        }
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            cameraDevice = camera
            startPreview()
        }

        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            Timber.d("Camera error $error")
            camera.close()
            cameraDevice = null
            activity?.runOnUiThread { listener?.closeCamera() }
        }
    }

    private val onImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        val image = reader.acquireLatestImage() ?: return@OnImageAvailableListener
        // The Y plane of a YUV_420_888 frame is the grey picture zxing reads. Rows are copied one
        // by one because a row in the buffer may be longer than the image is wide.
        val width = image.width
        val height = image.height
        val plane = image.planes[0]
        val buffer = plane.buffer
        val luminance = ByteArray(width * height)
        for (row in 0 until height) {
            buffer.position(row * plane.rowStride)
            buffer.get(luminance, row * width, width)
        }
        image.close()

        if (hasFoundCode) {
            return@OnImageAvailableListener
        }
        val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
        try {
            val result = qrCodeReader.decode(BinaryBitmap(HybridBinarizer(source)))
            hasFoundCode = true
            activity?.runOnUiThread { listener?.codeFound(result.text) }
        } catch (e: ReaderException) {
            // No readable code in this frame
        } finally {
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

    override fun onResume() {
        super.onResume()
        startBackgroundThread()
        // The preview surface may not exist yet; the listener opens the camera once it does.
        if (textureView.isAvailable) {
            openCamera()
        } else {
            textureView.surfaceTextureListener = surfaceTextureListener
        }
    }

    override fun onPause() {
        releaseCamera()
        stopBackgroundThread()
        super.onPause()
    }

    @SuppressLint("MissingPermission")
    private fun openCamera() {
        val context = context ?: return
        if (imageReader != null) {
            return
        }
        // The permission is asked once; a refusal ends the scanning.
        if (!isPermissionGranted(context, Manifest.permission.CAMERA)) {
            if (!hasRequestedPermission) {
                hasRequestedPermission = true
                requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
            }
            return
        }

        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraId = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                        CameraCharacteristics.LENS_FACING_BACK
            } ?: manager.cameraIdList.firstOrNull()
            if (cameraId == null) {
                listener?.closeCamera()
                return
            }

            // The largest frame size within the limit, or the smallest offered if none is.
            val sizes = manager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.YUV_420_888)
            previewSize = sizes?.filter { it.width <= MAX_PREVIEW_WIDTH && it.height <= MAX_PREVIEW_HEIGHT }
                ?.maxByOrNull { it.width * it.height }
                ?: sizes?.minByOrNull { it.width * it.height }
                ?: previewSize

            imageReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2).apply {
                setOnImageAvailableListener(onImageAvailableListener, backgroundHandler)
            }
            manager.openCamera(cameraId, stateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            Timber.d("Cannot open the camera: ${e.message}")
            releaseCamera()
            listener?.closeCamera()
        }
    }

    private fun startPreview() {
        val camera = cameraDevice ?: return
        val reader = imageReader ?: return
        val texture = textureView.surfaceTexture ?: return
        texture.setDefaultBufferSize(previewSize.width, previewSize.height)
        val previewSurface = Surface(texture)

        try {
            // Every preview frame also goes to the image reader for decoding.
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(previewSurface)
                addTarget(reader.surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            }
            camera.createCaptureSession(listOf(previewSurface, reader.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        if (cameraDevice == null) {
                            return
                        }
                        captureSession = session
                        try {
                            session.setRepeatingRequest(request.build(), null, backgroundHandler)
                        } catch (e: CameraAccessException) {
                            Timber.d("Cannot start the camera preview: ${e.message}")
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        Timber.d("The camera preview could not be configured")
                        activity?.runOnUiThread { listener?.closeCamera() }
                    }
                }, backgroundHandler)
        } catch (e: CameraAccessException) {
            Timber.d("Cannot start the camera preview: ${e.message}")
        }
    }

    private fun releaseCamera() {
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        imageReader?.close()
        imageReader = null
    }

    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("CameraScanner").also { it.start() }
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    private fun stopBackgroundThread() {
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
        } catch (e: InterruptedException) {
            Timber.d(e)
        }
        backgroundThread = null
        backgroundHandler = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
