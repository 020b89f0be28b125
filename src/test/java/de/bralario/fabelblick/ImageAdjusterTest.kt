package de.bralario.fabelblick

import android.util.Range
import android.util.Rational
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.ExposureState
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Future
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ImageAdjusterTest {
    /**
     * A camera whose reported index stays at [index] (a real one reports a new index late), with
     * step 0.5 EV and range -12..12; [sent] records what was set.
     */
    private class FakeCamera(val index: Int = 0, val supported: Boolean = true) : Camera, CameraInfo, CameraControl, ExposureState {
        val sent = mutableListOf<Int>()
        override val cameraInfo get() = this
        override val cameraControl get() = this
        override val zoomState get() = throw UnsupportedOperationException()
        override val exposureState get() = this
        override val exposureCompensationIndex get() = index
        override val exposureCompensationRange = Range(-12, 12)
        override val exposureCompensationStep = Rational(1, 2)
        override val isExposureCompensationSupported get() = supported
        override fun setZoomRatio(ratio: Float) = throw UnsupportedOperationException()
        override fun setExposureCompensationIndex(value: Int): ListenableFuture<Int> {
            sent += value
            return object : ListenableFuture<Int>, Future<Int> by CompletableFuture.completedFuture(value) {
                override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
            }
        }
    }

    private val reported = mutableListOf<Int>()
    private var corrections = 0
    private val adjuster = ImageAdjuster({ reported += it }, { corrections++ })

    private fun stats(mean: Float = 120f, p2: Int = 20, lowClip: Float = 0f, highClip: Float = 0f, spot: Float? = null) =
        FrameStats(mean, p2, 240, lowClip, highClip, spot, 640, 480)

    /** A spot mean that is [ev] EV too dark for the target 118. */
    private fun darkBy(ev: Double) = (118 / 2.0.pow(ev)).toFloat()

    private val t0 = 10_000L

    @Test
    fun spotStepsTowardTheTargetAfterSettlingAtMostThreeStepsAtATime() {
        val cam = FakeCamera(index = 0)
        adjuster.startSpot(cam, t0)
        adjuster.onStats(stats(spot = 59f), cam, t0)             // 1 EV dark -> +2 steps
        adjuster.onStats(stats(spot = 59f), cam, t0 + 399)       // still settling
        adjuster.onStats(stats(spot = null), cam, t0 + 400)      // no spot value: skipped, not ended
        adjuster.onStats(stats(spot = darkBy(2.2)), cam, t0 + 450) // 4.4 steps -> 3 at most
        adjuster.onStats(stats(spot = 236f), cam, t0 + 850)      // 1 EV bright -> -2
        // Each step adds to the last index sent, not to the camera's stale report.
        assertEquals(listOf(2, 5, 3), cam.sent)
        assertEquals(listOf(2, 5, 3), reported)
        assertTrue(adjuster.spotActive)
    }

    @Test
    fun spotEndsWithinToleranceAtARangeBoundOrWithoutCompensation() {
        val cam = FakeCamera(index = 0)
        adjuster.startSpot(cam, t0)
        adjuster.onStats(stats(spot = darkBy(0.25)), cam, t0) // within 0.3 EV
        assertFalse(adjuster.spotActive)
        adjuster.onStats(stats(spot = 20f), cam, t0 + 1000)
        assertTrue(cam.sent.isEmpty())

        val top = FakeCamera(index = 12)
        adjuster.startSpot(top, t0)
        adjuster.onStats(stats(spot = 20f), top, t0)
        assertFalse("no step beyond the range", adjuster.spotActive)
        assertTrue(top.sent.isEmpty())

        val fixed = FakeCamera(supported = false)
        adjuster.startSpot(fixed, t0)
        adjuster.onStats(stats(spot = 20f), fixed, t0)
        assertFalse(adjuster.spotActive)
        assertTrue(fixed.sent.isEmpty())
    }

    @Test
    fun spotEndsAfterFiveSecondsOnManualExposureOrWithoutCamera() {
        val cam = FakeCamera(index = 0)
        adjuster.startSpot(cam, t0)
        adjuster.onStats(stats(spot = darkBy(0.5)), cam, t0 + 5000)  // last moment: +1
        adjuster.onStats(stats(spot = darkBy(0.5)), cam, t0 + 5401)  // past the limit
        assertEquals(listOf(1), cam.sent)
        assertFalse(adjuster.spotActive)

        adjuster.startSpot(cam, t0)
        adjuster.onManualExposure(4)
        assertFalse(adjuster.spotActive)
        adjuster.startSpot(cam, t0)
        adjuster.onStats(stats(spot = darkBy(1.0)), null, t0)
        assertFalse(adjuster.spotActive)
        assertEquals(listOf(1), cam.sent)
    }

    private fun grayOut(m: android.graphics.ColorMatrix, v: Float) = m.array.let { it[0] * v + it[1] * v + it[2] * v + it[4] }

    @Test
    fun darkFramesAreLiftedAndBrightFramesToned() {
        // The worked example: mean 65, p2 12 -> full gain 2, offset -12; lowClip 0.425 gives
        // strength 0.5, so the targets are gain 1.5, offset -6, saturation 1.3.
        val dark = stats(mean = 65f, p2 = 12, lowClip = 0.425f)
        adjuster.onStats(dark, null, t0)
        assertEquals(1.1f, adjuster.autoGain, 1e-4f) // a fifth of the way per frame
        assertEquals(1, corrections)
        repeat(60) { adjuster.onStats(dark, null, t0) }
        assertEquals(1.5f, adjuster.autoGain, 1e-3f)
        assertEquals(-6f, adjuster.autoOffset, 1e-2f)
        assertEquals(1.3f, adjuster.autoSaturation, 1e-3f)
        assertEquals(0.5f, adjuster.autoStrength, 1e-3f)
        // Reported only while it changes noticeably; the matrix maps gray as gain * v + offset, with
        // the values last reported (each within its report threshold, 0.01 and 0.5).
        val reports = corrections
        repeat(10) { adjuster.onStats(dark, null, t0) }
        assertEquals(reports, corrections)
        assertEquals(1.5f * 100 - 6, grayOut(adjuster.autoMatrix()!!, 100f), 1.5f)

        // Bright: mean 150, highClip 0.225 -> strength 0.5; p2 40 -> span 110, full gain 106/110.
        val bright = ImageAdjuster({}, {})
        repeat(80) { bright.onStats(stats(mean = 150f, p2 = 40, highClip = 0.225f), null, t0) }
        val fullGain = 106f / 110f
        assertEquals(1f + (fullGain - 1f) * 0.5f, bright.autoGain, 1e-3f)
        assertEquals((12f - 40f * fullGain) * 0.5f, bright.autoOffset, 1e-2f)
        assertEquals(1.3f, bright.autoSaturation, 1e-3f)

        // A well exposed frame needs nothing.
        val normal = ImageAdjuster({}, { throw AssertionError("no correction expected") })
        repeat(5) { normal.onStats(stats(mean = 120f), null, t0) }
        assertNull(normal.autoMatrix())
    }

    @Test
    fun colorMatrixAddsContrastAboutMidGray() {
        assertNull(adjuster.colorMatrix(1f, 1f))
        val m = adjuster.colorMatrix(2f, 1f)!!
        assertEquals(128f, grayOut(m, 128f), 1e-3f)
        assertEquals(72f, grayOut(m, 100f), 1e-3f)
    }
}
