/*
 * Stand-in for CameraX (androidx.camera), not the real library: the base of Preview and
 * ImageAnalysis. A bound camera hands every frame to each of its use cases.
 */
package androidx.camera.core

import android.graphics.Bitmap

/** Something a camera delivers frames to. */
abstract class UseCase internal constructor() {
    /** Takes one frame, on the main thread. */
    internal abstract fun onFrame(frame: Bitmap)
}
