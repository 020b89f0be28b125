/*
 * Stand-in for CameraX (androidx.camera), not the real library: a camera's exposure compensation.
 * One index step changes the exposure by exposureCompensationStep EV.
 */
package androidx.camera.core

import android.util.Range
import android.util.Rational

/** Exposure compensation index, its range and its step in EV. */
interface ExposureState {
    val exposureCompensationIndex: Int
    val exposureCompensationRange: Range<Int>
    val exposureCompensationStep: Rational
    val isExposureCompensationSupported: Boolean
}
