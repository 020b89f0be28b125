/*
 * Handles per-frame brightness statistics in two ways. After startSpot, onStats steps the camera's
 * exposure compensation index until the spot area reaches the target brightness, it times out, or
 * no further step is possible. On every frame it also moves a gain, offset and saturation
 * correction toward targets derived from under- or overexposure. It reports the new values through
 * a callback only when they change noticeably. autoMatrix and colorMatrix build ColorMatrix
 * objects from these reported values, so the matrices stay fixed between reports.
 */
package de.bralario.fabelblick

import android.graphics.ColorMatrix
import androidx.camera.core.Camera
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Regelt nach einem Spot-Tippen die Belichtungskorrektur der Kamera nach und
 * berechnet aus den [FrameStats] eine automatische Tonwert- und
 * Saettigungskorrektur als Farbmatrix.
 */
class ImageAdjuster(
    private val onExposureIndexChanged: (Int) -> Unit,
    private val onAutoCorrectionChanged: () -> Unit,
) {
    /** Nachregelung im Spot-Modus laeuft. */
    var spotActive = false
        private set

    /**
     * The auto values move a fixed fraction toward their targets on each frame. The applied values
     * below are the ones last reported and used for the matrices.
     */
    var autoGain = 1f          // geglaetteter Wert
        private set
    var autoOffset = 0f        // geglaetteter Wert
        private set
    var autoSaturation = 1f
        private set
    /**
     * Geglaettete Korrekturstaerke 0..1 — kein EV-Wert, sondern wie stark
     * die Autokorrektur gerade anhebt.
     */
    var autoStrength = 0f
        private set

    /**
     * Cached compensation index, so each step adds to the last value sent rather than rereading it
     * from the camera.
     */
    private var exposureIndex = 0
    private var lastChangeMs = 0L
    private var spotUntilMs = 0L

    /** Zuletzt gemeldete Korrekturwerte — nur merkliche Aenderungen loesen
     * [onAutoCorrectionChanged] aus. */
    private var appliedGain = 1f
    private var appliedSaturation = 1f
    private var appliedOffset = 0f

    /**
     * Nachregelung im Spot-Modus starten: aktuellen EV-Index merken und ein
     * Zeitlimit setzen.
     */
    fun startSpot(camera: Camera, nowMs: Long) {
        exposureIndex = camera.cameraInfo.exposureState.exposureCompensationIndex
        spotUntilMs = nowMs + SPOT_TIMEOUT_MS
        lastChangeMs = 0L // erster Schritt sofort erlaubt
        spotActive = true
    }

    /**
     * Adopts an index the user picked and stops any running spot regulation, so both sources do
     * not fight.
     */
    fun onManualExposure(index: Int) {
        exposureIndex = index
        spotActive = false // manuelle Einstellung beendet die Nachregelung
    }

    /**
     * Per-frame entry point. Spot regulation runs first, then the auto correction. A null camera
     * ends spot mode but still updates the correction.
     */
    fun onStats(stats: FrameStats, camera: Camera?, nowMs: Long) {
        if (spotActive) regulateSpot(stats, camera, nowMs)
        updateAutoCorrection(stats)
    }

    private fun regulateSpot(stats: FrameStats, camera: Camera?, nowMs: Long) {
        val cam = camera ?: run {
            spotActive = false
            return
        }
        if (nowMs > spotUntilMs) {
            spotActive = false // Zeitlimit abgelaufen
            return
        }
        // Without a spot measurement, the frame is skipped without ending spot mode; the timeout
        // still applies.
        val spotMean = stats.spotMean ?: return
        // Nur nachschieben, wenn die letzte Aenderung sich setzen konnte.
        if (nowMs - lastChangeMs < SETTLE_MS) return
        val state = cam.cameraInfo.exposureState
        val step = state.exposureCompensationStep.toFloat()
        // Ohne Belichtungskorrektur oder mit Schrittweite 0 gibt es nichts zu regeln.
        if (!state.isExposureCompensationSupported || step <= 0f) {
            spotActive = false
            return
        }
        // A positive error means the spot is too dark. For example, spotMean 59 gives log2(118/59)
        // = 1.0 EV. The floor of 2 keeps the ratio finite.
        val errorEv = log2(SPOT_TARGET / spotMean.coerceAtLeast(2f))
        if (abs(errorEv) < SPOT_TOLERANCE_EV) {
            spotActive = false // Ziel erreicht
            return
        }
        // For example, with step 0.5 EV, maxSteps = 3, and an error of 2.2 EV gives round(4.4) =
        // 4, clamped to 3.
        val maxSteps = (MAX_EV_PER_STEP / step).roundToInt().coerceAtLeast(1)
        val delta = (errorEv / step).roundToInt().coerceIn(-maxSteps, maxSteps)
        val range = state.exposureCompensationRange
        val next = (exposureIndex + delta).coerceIn(range.lower, range.upper)
        // Delta is 0 when the error is above tolerance but below half a step. Next equals the
        // current index when it is already at a range bound.
        if (delta == 0 || next == exposureIndex) {
            spotActive = false // kein Schritt mehr moeglich
            return
        }
        exposureIndex = next
        lastChangeMs = nowMs
        cam.cameraControl.setExposureCompensationIndex(next)
        onExposureIndexChanged(next)
    }

    /**
     * Automatische Tonwert- und Saettigungskorrektur: bei zu dunklem oder zu
     * hellem Bild wird p2 auf Tonwert 12 und der Mittelwert auf 118 gezogen,
     * gewichtet mit der Korrekturstaerke und geglaettet.
     */
    private fun updateAutoCorrection(stats: FrameStats) {
        val mean = stats.mean
        // Each value runs from 0 to 1. For example, mean 30 gives under = (75 - 30) / 45 = 1, and
        // highClip 0.35 gives over = 1.
        val under = max((UNDER_MEAN - mean) / 45f, (stats.lowClip - 0.25f) / 0.35f).coerceIn(0f, 1f)
        val over = max((mean - OVER_MEAN) / 50f, (stats.highClip - 0.1f) / 0.25f).coerceIn(0f, 1f)
        val strength = maxOf(under, over)
        // The gain maps p2 to 12 and the mean to 118. For example, mean 65 and p2 12 give span 53,
        // fullGain 2 and fullOffset -12. At strength 0.5, the targets are gain 1.5 and offset -6.
        val span = (mean - stats.p2).coerceAtLeast(4f)
        val fullGain = ((118f - 12f) / span).coerceIn(MIN_GAIN, MAX_GAIN)
        val fullOffset = 12f - stats.p2 * fullGain
        val targetGain = 1f + (fullGain - 1f) * strength
        val targetOffset = fullOffset * strength
        val targetSat = 1f + MAX_EXTRA_SATURATION * strength
        // Exponential smoothing at 0.2 per frame closes about 89% of the gap after 10 frames.
        autoGain += (targetGain - autoGain) * SMOOTHING
        autoOffset += (targetOffset - autoOffset) * SMOOTHING
        autoSaturation += (targetSat - autoSaturation) * SMOOTHING
        autoStrength += (strength - autoStrength) * SMOOTHING
        // Erst melden, wenn sich die Korrektur merklich geaendert hat.
        val changed = abs(autoGain - appliedGain) > 0.01f || abs(autoOffset - appliedOffset) > 0.5f ||
            abs(autoSaturation - appliedSaturation) > 0.01f
        if (changed) {
            appliedGain = autoGain
            appliedOffset = autoOffset
            appliedSaturation = autoSaturation
            onAutoCorrectionChanged()
        }
    }

    /** Automatische Tonwert-Korrektur als Matrix (null ohne Korrektur). */
    fun autoMatrix(): ColorMatrix? {
        if (abs(appliedGain - 1f) < 0.005f && abs(appliedOffset) < 0.5f &&
            abs(appliedSaturation - 1f) < 0.005f
        ) return null
        // postConcat applies saturation after the gain and offset.
        return levels().apply {
            postConcat(ColorMatrix().apply { setSaturation(appliedSaturation) })
        }
    }

    /** Tonwert-Korrektur mit zusaetzlichem Kontrast und Saettigung als Matrix;
     * null bei Identitaet. */
    fun colorMatrix(contrast: Float, saturation: Float): ColorMatrix? {
        // The caller's saturation multiplies the auto saturation; the result is null only when all
        // factors are near identity.
        val sat = appliedSaturation * saturation
        if (abs(contrast - 1f) < 0.005f && abs(sat - 1f) < 0.005f &&
            abs(appliedGain - 1f) < 0.005f && abs(appliedOffset) < 0.5f
        ) return null
        return levels().apply {
            postConcat(ColorMatrix().apply { setSaturation(sat) })
            // Kontrast um den Mittelpunkt 128
            val shift = (1f - contrast) * 128f
            postConcat(ColorMatrix(floatArrayOf(
                contrast, 0f, 0f, 0f, shift,
                0f, contrast, 0f, 0f, shift,
                0f, 0f, contrast, 0f, shift,
                0f, 0f, 0f, 1f, 0f,
            )))
        }
    }

    /**
     * Die Tonwert-Korrektur als Matrix (`out = g*in + o`).
     */
    private fun levels(): ColorMatrix = ColorMatrix(floatArrayOf(
        appliedGain, 0f, 0f, 0f, appliedOffset,
        0f, appliedGain, 0f, 0f, appliedOffset,
        0f, 0f, appliedGain, 0f, appliedOffset,
        0f, 0f, 0f, 1f, 0f,
    ))

    private fun log2(x: Float): Float = Math.log(x.toDouble()).toFloat() / LN2

    private companion object {
        const val SPOT_TARGET = 118f
        const val SPOT_TIMEOUT_MS = 5_000L
        const val SPOT_TOLERANCE_EV = 0.3f
        // Wartezeit nach einer Aenderung, bevor nachgeschoben wird.
        const val SETTLE_MS = 400L
        /**
         * Limits one exposure step to this many EV, and to at least one index step.
         */
        const val MAX_EV_PER_STEP = 1.5f
        // Unter dieser Mittelhelligkeit wird aufgehellt.
        const val UNDER_MEAN = 75f
        const val OVER_MEAN = 175f
        const val MAX_GAIN = 3f
        const val MIN_GAIN = 0.6f
        const val MAX_EXTRA_SATURATION = 0.6f
        const val SMOOTHING = 0.2f
        val LN2 = kotlin.math.ln(2.0).toFloat()
    }
}
