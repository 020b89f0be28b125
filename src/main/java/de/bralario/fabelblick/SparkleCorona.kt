/*
 * Simulates and draws short-lived glitter particles plus a drifting glow around a moving center.
 * Particles live in parallel arrays indexed 0 until count. update() ages, damps, moves and spawns
 * them, while offset() and scaleAbout() shift or resize the live set in place. drawHalo() paints
 * three gradient lobes, and drawParticles() renders one depth layer per call, so back and front
 * layers can be interleaved with other drawing. All colors come from HSV with full value, and on
 * API 29+ the paints add light instead of covering.
 */
package de.bralario.fabelblick

import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.Build
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Sparkle particles and a soft colored halo drawn around a center point.
 *
 * Particles are split into a back and a front layer, drawn separately by [drawParticles].
 * The particle count is capped by [capacity]; paints are reused.
 */
class SparkleCorona(private val capacity: Int = 180) {

	/**
	 * Slot i is meaningful only while i < count; fields of one particle share the index.
	 */
	private val x = FloatArray(capacity); private val y = FloatArray(capacity)
	private val vx = FloatArray(capacity); private val vy = FloatArray(capacity)
	private val age = FloatArray(capacity); private val life = FloatArray(capacity)
	private val size = FloatArray(capacity); private val hue = FloatArray(capacity)
	private val sat = FloatArray(capacity); private val phase = FloatArray(capacity)
	private val freq = FloatArray(capacity); private val front = BooleanArray(capacity)
	private val star = BooleanArray(capacity)
	private var count = 0
	/**
	 * Example: rate 60 and dt 0.025 add 1.5, so one particle spawns and 0.5 carries over; the next
	 * identical frame reaches 2.0 and spawns two.
	 */
	private var spawnDebt = 0f

	private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val starPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		style = Paint.Style.STROKE
		strokeCap = Paint.Cap.ROUND
	}
	private val hsv = FloatArray(3)

	init {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			haloPaint.blendMode = BlendMode.PLUS
			dotPaint.blendMode = BlendMode.PLUS
			starPaint.blendMode = BlendMode.PLUS
		}
	}

	fun update(dt: Float, cx: Float, cy: Float, unit: Float, rate: Float, baseHue: Float) {
		// Drag so particles slow down and settle instead of flying off.
		val drag = exp(-0.9f * dt)
		var i = 0
		while (i < count) {
			age[i] += dt
			// removeAt moves the last particle into slot i, so i is not advanced and the moved
			// particle is processed next.
			if (age[i] >= life[i]) { removeAt(i); continue }
			vx[i] *= drag; vy[i] *= drag
			x[i] += vx[i] * dt; y[i] += vy[i] * dt
			i++
		}
		// Steady spawning at the given rate; fractional spawns carry over to the next update.
		spawnDebt += rate * dt
		while (spawnDebt >= 1f) { spawnDebt -= 1f; spawn(cx, cy, unit, baseHue) }
	}

	/** Instant burst of [n] faster particles. */
	fun burst(n: Int, cx: Float, cy: Float, unit: Float, baseHue: Float) {
		repeat(n) { spawn(cx, cy, unit, baseHue, speedBoost = 1.8f) }
	}

	private fun spawn(cx: Float, cy: Float, unit: Float, baseHue: Float, speedBoost: Float = 1f) {
		// When full, spawns are dropped silently, so a burst can add fewer than n particles.
		if (count >= capacity) return
		val i = count++
		// Emit from an elliptical area around the center (taller than wide).
		val ang = Random.nextFloat() * 2f * Math.PI.toFloat()
		// The square root spreads points evenly over the ellipse's area rather than bunching them
		// at the center.
		val r = sqrt(Random.nextFloat())
		val ox = cos(ang) * r * 0.24f * unit
		val oy = sin(ang) * r * 0.40f * unit
		x[i] = cx + ox; y[i] = cy + oy
		// Move outward from the center with an upward drift.
		val len = hypot(ox.toDouble(), oy.toDouble()).toFloat().coerceAtLeast(1e-3f)
		val speed = (0.22f + Random.nextFloat() * 0.38f) * unit * speedBoost
		vx[i] = (ox / len) * speed
		// Canvas y grows downward, so subtracting makes every particle rise.
		vy[i] = (oy / len) * speed - 0.10f * unit
		age[i] = 0f
		life[i] = 0.7f + Random.nextFloat() * 1.0f
		size[i] = (0.004f + Random.nextFloat() * 0.009f) * unit
		// Hue spreads ±45 degrees around the base; color() wraps values outside 0..360.
		hue[i] = baseHue + (Random.nextFloat() - 0.5f) * 90f
		sat[i] = if (Random.nextFloat() < 0.25f) 0.08f else (0.45f + Random.nextFloat() * 0.4f) // some pearly, mostly colored
		phase[i] = Random.nextFloat() * 6.28f
		freq[i] = 7f + Random.nextFloat() * 12f
		front[i] = Random.nextFloat() < 0.4f
		star[i] = Random.nextFloat() < 0.28f
	}

	/**
	 * Swap-with-last removal runs in constant time but does not keep order; every per-particle
	 * array must be copied here.
	 */
	private fun removeAt(i: Int) {
		count--
		if (i == count) return
		x[i] = x[count]; y[i] = y[count]; vx[i] = vx[count]; vy[i] = vy[count]
		age[i] = age[count]; life[i] = life[count]; size[i] = size[count]; hue[i] = hue[count]
		sat[i] = sat[count]; phase[i] = phase[count]; freq[i] = freq[count]
		front[i] = front[count]; star[i] = star[count]
	}

	fun offset(dx: Float, dy: Float) {
		for (i in 0 until count) { x[i] += dx; y[i] += dy }
	}

	/** Scale particle positions (and velocities/size) about (cx, cy). */
	fun scaleAbout(cx: Float, cy: Float, f: Float) {
		for (i in 0 until count) {
			x[i] = cx + (x[i] - cx) * f; y[i] = cy + (y[i] - cy) * f
			vx[i] *= f; vy[i] *= f; size[i] *= f
		}
	}

	/**
	 * Only the counters reset; the arrays are reused.
	 */
	fun clear() { count = 0; spawnDebt = 0f }

	/** Soft colored glow around (cx, cy). */
	fun drawHalo(canvas: Canvas, cx: Float, cy: Float, unit: Float, alpha: Float,
				  baseHue: Float, time: Float) {
		// Several softly drifting colored radial-gradient lobes.
		for (k in 0 until 3) {
			// 2.09 is close to a third of a full turn, keeping the three lobes out of phase.
			val ph = k * 2.09f
			val ox = cos(0.7f * time + ph) * 0.10f * unit
			val oy = sin(0.9f * time + ph) * 0.14f * unit
			val rr = (0.55f + 0.08f * sin(1.3f * time + ph * 1.7f)) * unit
			val hh = baseHue + k * 35f + 15f * sin(0.5f * time + ph)
			// A new gradient is allocated for each lobe on every call; the outer stop has zero
			// alpha, so the circle's edge blends away.
			haloPaint.shader = RadialGradient(
				cx + ox, cy + oy, rr,
				intArrayOf(color(hh, 0.35f, 0.22f * alpha), color(hh + 20f, 0.8f, 0.10f * alpha), color(hh + 40f, 1f, 0f)),
				floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
			)
			canvas.drawCircle(cx + ox, cy + oy, rr, haloPaint)
		}
		haloPaint.shader = null
	}

	/** Draws the particles of the requested depth layer. */
	fun drawParticles(canvas: Canvas, inFront: Boolean, alpha: Float, time: Float) {
		for (i in 0 until count) {
			if (front[i] != inFront) continue
			val t = age[i] / life[i]
			// Fades in over 0.12 s, then falls off with age. Example: age 0.06, life 1 gives 0.5 *
			// 0.94^1.3 ≈ 0.46.
			val envelope = (age[i] / 0.12f).coerceAtMost(1f) * (1f - t).pow(1.3f)
			// Twinkle oscillates between 0.1 and 1.0.
			val twinkle = 0.55f + 0.45f * sin(phase[i] + freq[i] * time)
			val a = alpha * envelope * twinkle
			if (a < 0.02f) continue
			// Particles shrink to 55% of their size at the end of life.
			val s = size[i] * (1f - t * 0.45f)
			// soft halo
			dotPaint.color = color(hue[i], sat[i] * 0.6f, a * 0.22f)
			canvas.drawCircle(x[i], y[i], s * 2.2f, dotPaint)
			// bright core
			dotPaint.color = color(hue[i], sat[i], a)
			canvas.drawCircle(x[i], y[i], s, dotPaint)
			// tiny sparkle cross
			if (star[i]) {
				val arm = s * 6f * twinkle
				starPaint.strokeWidth = s * 0.45f
				starPaint.color = color(hue[i], sat[i] * 0.4f, a * 0.9f)
				canvas.drawLine(x[i] - arm, y[i], x[i] + arm, y[i], starPaint)
				canvas.drawLine(x[i], y[i] - arm, x[i], y[i] + arm, starPaint)
			}
		}
	}

	private fun color(h: Float, s: Float, a: Float): Int {
		// The double modulo maps negative hues into range, e.g. -30 becomes 330.
		hsv[0] = ((h % 360f) + 360f) % 360f; hsv[1] = s.coerceIn(0f, 1f); hsv[2] = 1f
		return Color.HSVToColor((a.coerceIn(0f, 1f) * 255f).toInt(), hsv)
	}
}
