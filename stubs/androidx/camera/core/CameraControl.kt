/*
 * Stand-in for CameraX (androidx.camera), not the real library: the controls of a camera. Values
 * out of range are clamped; the returned futures are already complete.
 */
package androidx.camera.core

import com.google.common.util.concurrent.ListenableFuture

/** Sets zoom and exposure compensation of a camera. */
interface CameraControl {
    /** Sets the zoom ratio, clamped to the [ZoomState] range. */
    fun setZoomRatio(ratio: Float): ListenableFuture<Void?>

    /** Sets the exposure compensation index, clamped to the [ExposureState] range; gives the index set. */
    fun setExposureCompensationIndex(value: Int): ListenableFuture<Int>
}
