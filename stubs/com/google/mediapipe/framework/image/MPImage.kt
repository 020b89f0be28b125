/*
 * Stand-in for MediaPipe's framework image, not the real library: an image handed to a task.
 * It wraps a Bitmap and knows its size.
 */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

/** Image input of a task; built with [BitmapImageBuilder]. */
class MPImage internal constructor(
    /** The wrapped bitmap; tasks read its pixels. */
    internal val bitmap: Bitmap
) {
    /** Width in pixels, taken when the image was built. */
    val width: Int = bitmap.width

    /** Height in pixels, taken when the image was built. */
    val height: Int = bitmap.height

    /** Copies the pixels as ARGB ints, row by row; the array holds [width] * [height] values. */
    internal fun readPixels(): IntArray {
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        return pixels
    }
}
