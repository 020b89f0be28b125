/*
 * Stand-in for CameraX (androidx.camera), not the real library: one frame handed to an
 * ImageAnalysis.Analyzer. With KEEP_ONLY_LATEST no further frame comes until it is closed.
 */
package androidx.camera.core

import android.graphics.Bitmap

/** A frame for analysis; must be closed. */
interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val imageInfo: ImageInfo

    /** The frame as an ARGB_8888 bitmap (shared with the preview: read it, do not draw on it). */
    fun toBitmap(): Bitmap

    /** Releases the frame, so the analyzer can get the next one. */
    override fun close()
}
