package de.bralario.fabelblick

import kotlin.math.exp
import org.junit.Assert.assertEquals
import org.junit.Test

/** CameraMotion's rules; scale 100 px per radian makes a rotation of 0.01 rad a 1 px shift. */
class CameraMotionTest {
    private val t = 1_000_000_000L
    private val ms = 1_000_000L
    private val out = FloatArray(2)

    private fun CameraMotion.read(nowNs: Long): Pair<Float, Float> {
        consume(nowNs, out)
        return out[0] to out[1]
    }

    private fun assertShift(x: Float, y: Float, actual: Pair<Float, Float>) {
        assertEquals("x", x, actual.first, 1e-3f)
        assertEquals("y", y, actual.second, 1e-3f)
    }

    /** Gyro samples every 10 ms from t to t + 100 ms turning 1 rad/s about y: angle y = 0.01 per step. */
    private fun rampY(m: CameraMotion) {
        for (i in 0..10) m.onGyro(t + i * 10 * ms, 0f, 1f)
    }

    @Test
    fun gyroIsIntegratedReadWithLatencyOnSwappedAxesAndScaledByZoom() {
        val m = CameraMotion(initialScale = 100f) // latency 80 ms
        m.onGyro(t, 2f, 1f)            // first sample: time only, angle (0, 0)
        m.onGyro(t + 10 * ms, 2f, 1f)  // (0.02, 0.01)
        m.onGyro(t + 20 * ms, 2f, 1f)  // (0.04, 0.02)
        m.onGyro(t + 220 * ms, 2f, 1f) // a 0.2 s gap is not integrated: still (0.04, 0.02)
        m.onGyro(t + 230 * ms, 2f, 1f) // (0.06, 0.03)
        assertShift(0f, 0f, m.read(t + 80 * ms)) // angle at t: the baseline
        // Angle at t + 15 ms, halfway: (0.03, 0.015); angle y moves x, angle x moves y.
        assertShift(1.5f, 3f, m.read(t + 95 * ms))
        assertShift(0.5f, 1f, m.read(t + 100 * ms))
        m.zoom = 2f
        assertShift(2f, 4f, m.read(t + 310 * ms))
    }

    @Test
    fun newestAngleHoldsFor30MsAfterwardsNothingUntilTheNextValidReading() {
        val m = CameraMotion(initialScale = 100f, latencyNs = 0L)
        m.onGyro(t, 0f, 1f)
        m.onGyro(t + 10 * ms, 0f, 1f) // 0.01
        assertShift(0f, 0f, m.read(t))
        assertShift(1f, 0f, m.read(t + 40 * ms)) // newest + 30 ms: its angle still holds
        m.onGyro(t + 20 * ms, 0f, 1f) // 0.02
        assertShift(0f, 0f, m.read(t + 51 * ms)) // past the limit: no angle, baseline kept at 0.01
        m.onGyro(t + 50 * ms, 0f, 1f) // 0.05
        assertShift(4f, 0f, m.read(t + 60 * ms)) // covers 0.01 -> 0.05
    }

    /** The x scale after measured shifts (dx, span in ms from t) on the ramp, read from the predicted shift. */
    private fun learnedScale(vararg shifts: Pair<Float, Int>): Float {
        val m = CameraMotion(initialScale = 100f, latencyNs = 0L)
        rampY(m)
        for ((dx, spanMs) in shifts) m.onImageShift(dx, 0f, t, t + spanMs * ms)
        m.clearPending()
        m.read(t + 100 * ms)
        m.onGyro(t + 110 * ms, 0f, 1f)
        return m.read(t + 110 * ms).first / 0.01f
    }

    @Test
    fun scaleIsFittedFromEnoughRotationAndKeptWithinItsBounds() {
        assertEquals(150f, learnedScale(7.5f to 50), 0.05f)  // 7.5 px over 0.05 rad
        assertEquals(250f, learnedScale(20f to 50), 0.05f)   // 400 -> at most 2.5 * 100
        assertEquals(40f, learnedScale(-5f to 50), 0.05f)    // -100 -> at least 0.4 * 100
        assertEquals(100f, learnedScale(5f to 10), 0.05f)    // 0.01 rad: 0.0001 < 0.0005, no refit
        // An interval below 0.002 rad is left out of the sums: only the second one counts.
        assertEquals(150f, learnedScale(50f to 1, 7.5f to 50), 0.05f)
    }

    @Test
    fun pendingShiftIsReleasedWithTheTimeConstantAndCanBeCleared() {
        val m = CameraMotion()
        m.onImageShift(10f, -20f, t, t + 33 * ms) // no gyro: all of it is pending
        assertShift(0f, 0f, m.read(t)) // the first call has dt 0
        val k1 = 1f - exp(-0.033f / 0.12f) // about 0.24
        assertShift(10f * k1, -20f * k1, m.read(t + 33 * ms))
        val k2 = 1f - exp(-0.1f / 0.12f) // a 1 s gap counts as 0.1 s
        val rest = 1f - k1
        assertShift(10f * rest * k2, -20f * rest * k2, m.read(t + 1033 * ms))
        m.clearPending()
        assertShift(0f, 0f, m.read(t + 1066 * ms))

        // With gyro data, only what the rotation does not explain is pending: 7.5 - 100 * 0.05.
        val g = CameraMotion(initialScale = 100f, latencyNs = 0L)
        rampY(g)
        g.onImageShift(7.5f, 0f, t, t + 50 * ms)
        g.read(t + 100 * ms)
        assertShift(2.5f * (1f - exp(-0.01f / 0.12f)), 0f, g.read(t + 110 * ms))
        // An interval starting before the oldest sample goes to pending whole.
        g.clearPending()
        g.onImageShift(3f, 0f, t - 10 * ms, t + 50 * ms)
        assertShift(3f * (1f - exp(-0.01f / 0.12f)), 0f, g.read(t + 120 * ms))
    }
}
