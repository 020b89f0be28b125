/*
 * Estimates how far the whole scene moved between consecutive luma frames, keeping the previous
 * frame's pyramid between calls. Each call builds three levels (full, half and quarter size), each
 * with its mean subtracted. It then scans every shift in ±coarseRange at the quarter level,
 * doubles the winner and rescans ±2 around it at each finer level. A parabolic fit on level 0 adds
 * the fractional part. The stored pyramid is replaced on every call, and reset() makes the next
 * call act as a first frame.
 */
package de.bralario.fabelblick

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Global frame-to-frame motion estimation by block matching (mean absolute difference)
 * on a small zero-mean grayscale pyramid.
 *
 * Feed it the preview's luma plane; get back the estimated sub-pixel displacement (dx, dy)
 * of the scene relative to the previous frame. Pure logic, no Android classes: the search
 * is a coarse-to-fine brute-force scan over integer shifts followed by a parabolic fit.
 */
class MotionEstimator(
	private val coarseRange: Int = 10,
	private val minContrast: Float = 3.0f,
) {
	/**
	 * Displacement in full-resolution (level 0) pixels; (sx, sy) means content at (x - sx, y - sy)
	 * in the previous frame now sits at (x, y).
	 */
	data class Shift(val dx: Float, val dy: Float)

	private class Level(val w: Int, val h: Int, val data: FloatArray)

	private var previous: Array<Level>? = null

	fun reset() {
		previous = null
	}

	/** [luma] is a w*h 8-bit grayscale plane. Returns null for the first frame or when no
	    reliable shift can be determined (resolution change, featureless scene). */
	fun update(luma: IntArray, w: Int, h: Int): Shift? {
		val current = buildPyramid(luma, w, h)
		val prev = previous
		// The new pyramid becomes the reference before any early return, so a frame that is
		// rejected here is still compared against on the next call.
		previous = current
		if (prev == null || prev[0].w != w || prev[0].h != h) return null
		// Featureless frames give no reliable match -> no shift.
		if (contrast(current[1]) < minContrast || contrast(prev[1]) < minContrast) return null

		var bestError = Float.MAX_VALUE
		var bx = 0
		var by = 0
		// top is 2, the quarter level. With the default range 10 the reach at level 0 is
		// (10*2+2)*2+2 = 46 pixels.
		val top = current.size - 1
		for (sy in -coarseRange..coarseRange) for (sx in -coarseRange..coarseRange) {
			val e = error(prev[top], current[top], sx, sy)
			if (e < bestError) { bestError = e; bx = sx; by = sy }
		}
		for (level in top - 1 downTo 0) {
			// Example: a top-level winner of 3 yields candidates 4..8 on level 1. bestError is
			// reset, so after the loop it holds the level-0 error that the parabola uses as its
			// middle value.
			val cx = bx * 2; val cy = by * 2; bestError = Float.MAX_VALUE
			for (sy in cy - 2..cy + 2) for (sx in cx - 2..cx + 2) {
				val e = error(prev[level], current[level], sx, sy)
				if (e < bestError) { bestError = e; bx = sx; by = sy }
			}
		}
		// Sub-pixel refinement: fit a parabola through the error at the winning shift and
		// its two neighbors along each axis.
		val p = prev[0]
		val c = current[0]
		val subX = parabola(error(p, c, bx - 1, by), bestError, error(p, c, bx + 1, by))
		val subY = parabola(error(p, c, bx, by - 1), bestError, error(p, c, bx, by + 1))
		return Shift(bx + subX, by + subY)
	}

	/** Minimizer of the parabola through (-1,l), (0,m), (1,r); offset in [-0.5, 0.5]. */
	private fun parabola(l: Float, m: Float, r: Float): Float {
		// A denominator at or below zero means the middle error is not below the neighbors'
		// average, so no minimum lies between them.
		val denom = l - 2f * m + r
		if (denom <= 1e-6f) return 0f  // flat/degenerate -> keep integer shift
		// Example: l=4, m=2, r=3 gives denom 3 and an offset of 0.5*1/3 ≈ 0.17, toward the lower
		// right neighbor.
		return (0.5f * (l - r) / denom).coerceIn(-0.5f, 0.5f)
	}

	/** Mean absolute difference between [cur] and [prev] shifted by (sx, sy) over their
	    overlap. Minimizing it over the shift finds the translation that best aligns the frames. */
	private fun error(prev: Level, cur: Level, sx: Int, sy: Int): Float {
		val x0 = maxOf(0, sx); val x1 = minOf(cur.w, cur.w + sx)
		val y0 = maxOf(0, sy); val y1 = minOf(cur.h, cur.h + sy)
		// Example: for w=80 and sx=30 the overlap is 50 columns, which is accepted; for sx=41 it
		// is 39, so 78 < 80 and the shift loses the search.
		if ((x1 - x0) * 2 < cur.w || (y1 - y0) * 2 < cur.h) return Float.MAX_VALUE  // need >=50% overlap to trust
		var sum = 0f
		for (y in y0 until y1) {
			val rc = y * cur.w
			// rp + x indexes prev at (x - sx, y - sy).
			val rp = (y - sy) * prev.w - sx
			for (x in x0 until x1) sum += abs(cur.data[rc + x] - prev.data[rp + x])
		}
		// Dividing by the overlap area keeps shifts with different overlaps comparable.
		return sum / ((x1 - x0) * (y1 - y0))
	}

	/** Std-dev of a zero-mean level; a flat/blank frame is near zero. */
	private fun contrast(level: Level): Float {
		var sum = 0.0
		// Because the level is zero-mean, this RMS equals its standard deviation.
		for (v in level.data) sum += (v * v).toDouble()
		return sqrt(sum / level.data.size).toFloat()
	}

	private fun buildPyramid(luma: IntArray, w: Int, h: Int): Array<Level> {
		val level0 = Level(w, h, FloatArray(w * h) { luma[it].toFloat() })
		// Levels are halved from the raw values; zeroMean then shifts each one in place.
		val level1 = half(level0)
		val level2 = half(level1)
		return arrayOf(level0.zeroMean(), level1.zeroMean(), level2.zeroMean())
	}

	private fun half(src: Level): Level {
		// Odd sizes drop the last column or row, e.g. 641 becomes 320.
		val w = src.w / 2
		val h = src.h / 2
		val out = FloatArray(w * h)
		for (y in 0 until h) {
			val r0 = (y * 2) * src.w
			val r1 = r0 + src.w
			for (x in 0 until w) {
				out[y * w + x] = (src.data[r0 + x * 2] + src.data[r0 + x * 2 + 1] +
						src.data[r1 + x * 2] + src.data[r1 + x * 2 + 1]) * 0.25f
			}
		}
		return Level(w, h, out)
	}

	private fun Level.zeroMean(): Level {
		// Subtracting the mean cancels a uniform brightness change between frames before the
		// differences are taken.
		val mean = data.average().toFloat()
		for (i in data.indices) data[i] -= mean
		return this
	}
}
