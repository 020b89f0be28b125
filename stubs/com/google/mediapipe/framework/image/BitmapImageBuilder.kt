/*
 * Stand-in for MediaPipe's framework image, not the real library: wraps a Bitmap as an MPImage.
 */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

/** Builds an [MPImage] around [bitmap]; the bitmap is not copied. */
class BitmapImageBuilder(private val bitmap: Bitmap) {

    fun build(): MPImage = MPImage(bitmap)
}
