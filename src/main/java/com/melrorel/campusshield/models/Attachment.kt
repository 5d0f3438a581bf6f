/*
 * Pairs an attachment's type label with its preview bitmap and content Uri.
 */
package com.melrorel.campusshield.models

import android.graphics.Bitmap
import android.net.Uri

data class Attachment(
        val type: String,
        val thumbnail: Bitmap,
        val uri: Uri
)
