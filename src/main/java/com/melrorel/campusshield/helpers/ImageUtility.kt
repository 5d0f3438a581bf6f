package com.melrorel.campusshield.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image

import java.io.ByteArrayOutputStream

class ImageUtility {

    /**
     * Turns a YUV_420_888 camera frame into JPEG bytes, turned by rotation degrees (clockwise) so
     * the picture stands upright.
     */
    fun imageToByteArray(image: Image, rotation: Int): ByteArray {
        val jpeg = ByteArrayOutputStream()
        YuvImage(yuv420ToNv21(image), ImageFormat.NV21, image.width, image.height, null)
            .compressToJpeg(Rect(0, 0, image.width, image.height), JPEG_QUALITY, jpeg)

        // Multiples of 360, including 0 and -360, skip the second encoding.
        if (rotation % 360 == 0) {
            return jpeg.toByteArray()
        }

        // The rotated frame is decoded and compressed again, so it is encoded twice at
        // JPEG_QUALITY.
        val bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
        val matrix = Matrix()
        matrix.postRotate(rotation.toFloat())
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

        val rotatedJpeg = ByteArrayOutputStream()
        rotated.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, rotatedJpeg)
        // Only the bytes are returned, so both bitmaps are freed here.
        bitmap.recycle()
        rotated.recycle()
        return rotatedJpeg.toByteArray()
    }

    /**
     * Copies the three planes into one NV21 buffer (the Y rows, then V and U interleaved), the
     * layout YuvImage takes. Row and pixel strides differ between devices, so each sample is read
     * by its stride.
     */
    private fun yuv420ToNv21(image: Image): ByteArray {
        val width = image.width
        val height = image.height
        // The buffer holds Y plus two chroma samples per 2x2 block. For example, 640x480 gives
        // 307200 + 2 * 320 * 240 = 460800 bytes. Odd sizes round the chroma part down.
        val nv21 = ByteArray(width * height + 2 * (width / 2) * (height / 2))

        val yPlane = image.planes[0]
        val yBuffer = yPlane.buffer
        var position = 0
        for (row in 0 until height) {
            yBuffer.position(row * yPlane.rowStride)
            // Each row takes width bytes and skips any padding up to rowStride.
            yBuffer.get(nv21, position, width)
            position += width
        }

        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        for (row in 0 until height / 2) {
            for (column in 0 until width / 2) {
                // V comes before U in each pair, as NV21 requires.
                nv21[position++] = vPlane.buffer.get(row * vPlane.rowStride + column * vPlane.pixelStride)
                nv21[position++] = uPlane.buffer.get(row * uPlane.rowStride + column * uPlane.pixelStride)
            }
        }
        return nv21
    }

    companion object {
        // Frames go out several times a second over the hub, so size matters more than detail.
        private const val JPEG_QUALITY = 50
    }
}
