/*
 * Converts one camera Image to bytes with ImageUtility at the given rotation, Base64-encodes them,
 * and stores the string in PanicService's bytes field.
 */
package com.melrorel.campusshield.accessories

import android.media.Image
import android.util.Base64

import com.melrorel.campusshield.helpers.ImageUtility
import com.melrorel.campusshield.services.PanicService

import timber.log.Timber

class VideoStreamer(private val image: Image, private val rotation: Int): Runnable {
    override fun run() {
        try{
            val imageByteArray = ImageUtility().imageToByteArray(image, rotation)
            val imageStr = Base64.encodeToString(imageByteArray, Base64.DEFAULT)
            PanicService.getInstance().bytes = imageStr
        } catch (e: Exception){
            Timber.e("could not convert stream to base64")
        }finally {
            // Runs on success and on failure, so the image is closed even when conversion throws.
            image.close()
        }
    }

    companion object {
        private const val TAG = "VideoStreamer"
    }

}
