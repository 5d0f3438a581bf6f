package com.melrorel.campusshield.helpers

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface

/**
 * Returns the bitmap turned upright by the EXIF orientation of the photo file it was read from.
 * A photo with no rotation recorded comes back as the same bitmap. Reading the file can throw
 * IOException.
 */
fun correctImageOrientations(photoPath: String, bitmap: Bitmap): Bitmap {
    // A file with no orientation tag reads as ORIENTATION_NORMAL.
    val orientation = ExifInterface(photoPath)
        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

    // Flipped and transposed orientations fall to else and come back unturned.
    val degrees = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> return bitmap
    }

    val matrix = Matrix()
    matrix.postRotate(degrees)
    // This makes a new bitmap and leaves the input as it was; the caller holds both.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}
