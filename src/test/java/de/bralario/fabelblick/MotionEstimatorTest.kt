package de.bralario.fabelblick

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** MotionEstimator on 160 x 120 crops of one smooth random scene. */
class MotionEstimatorTest {
    companion object {
        /** Random levels 40..200 on an 8 px grid, bilinearly interpolated: texture without repeats. */
        private val grid = Random(7).let { r -> Array(50) { IntArray(50) { 40 + r.nextInt(161) } } }

        private fun scene(x: Int, y: Int): Int {
            val gx = x / 8; val gy = y / 8; val fx = (x % 8) / 8f; val fy = (y % 8) / 8f
            val top = grid[gy][gx] * (1 - fx) + grid[gy][gx + 1] * fx
            val bottom = grid[gy + 1][gx] * (1 - fx) + grid[gy + 1][gx + 1] * fx
            return (top * (1 - fy) + bottom * fy).toInt()
        }

        /** The view of the scene whose corner is at (ox, oy), brightened by [add]. */
        fun frame(ox: Int, oy: Int, w: Int = 160, h: Int = 120, add: Int = 0) =
            IntArray(w * h) { scene(ox + it % w, oy + it / w) + add }
    }

    @Test
    fun aKnownShiftIsRecoveredDespiteABrightnessChange() {
        val m = MotionEstimator()
        assertNull("first frame", m.update(frame(100, 100), 160, 120))
        // The camera view moved so that content at (x - sx, y - sy) now sits at (x, y): corner - s.
        // 29 px is beyond two coarse steps; +30 brightness is cancelled by the zero mean.
        val shift = m.update(frame(100 + 29, 100 - 11, add = 30), 160, 120)
        assertNotNull(shift)
        assertEquals(-29f, shift!!.dx, 0.3f)
        assertEquals(11f, shift.dy, 0.3f)
    }

    @Test
    fun featurelessOrResizedFramesGiveNoneAndStillBecomeTheReference() {
        val m = MotionEstimator()
        val flat = IntArray(160 * 120) { 128 }
        m.update(frame(100, 100), 160, 120)
        assertNull("flat after textured", m.update(flat, 160, 120))
        assertNull("textured after flat", m.update(frame(100, 100), 160, 120))
        assertNull("size change", m.update(frame(100, 100, 120, 90), 120, 90))
        // The resized frame was kept as the reference.
        val shift = m.update(frame(104, 100, 120, 90), 120, 90)
        assertEquals(-4f, shift!!.dx, 0.3f)
        m.reset()
        assertNull("after reset", m.update(frame(104, 100, 120, 90), 120, 90))
    }
}
