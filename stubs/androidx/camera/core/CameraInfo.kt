/*
 * Stand-in for CameraX (androidx.camera), not the real library: the readable state of a camera,
 * the zoom as a LiveData and the exposure compensation.
 */
package androidx.camera.core

import androidx.lifecycle.LiveData

/** Current state of a camera. */
interface CameraInfo {
    /** Zoom ratio and its range; changes after [CameraControl.setZoomRatio]. */
    val zoomState: LiveData<ZoomState>

    /** Exposure compensation index, range and step. */
    val exposureState: ExposureState
}
