package de.bralario.fabelblick

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * The figure as drawn: the analysed image has the view's size (scale 1), density 1. A bird 80 x 60
 * gives unit 1.5 * 60 = 90 px; the standing spot is half the bird's width plus 0.28 units
 * (65 px) beside its centre.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h480dp-mdpi")
class CreatureViewTest {
    private lateinit var view: CreatureView

    @Before
    fun attach() {
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        view = CreatureView(activity)
        activity.setContentView(view)
        run(100)
    }

    /** Runs [ms] of app time; the paused Choreographer runs one frame per idleFor, so in 16 ms steps. */
    private fun run(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    private fun bird(mode: BirdMode, cx: Float, cy: Float) = view.onTracking(
        TrackState(mode, Box(cx - 40, cy - 30, cx + 40, cy + 30, 1f), view.width, view.height, 0f))

    /** Total alpha of the drawn view and its alpha-weighted centre. */
    private fun drawn(): Triple<Double, Float, Float> {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val px = IntArray(view.width * view.height).also { bitmap.getPixels(it, 0, view.width, 0, 0, view.width, view.height) }
        var sum = 0.0; var sx = 0.0; var sy = 0.0
        for (i in px.indices) {
            val a = (px[i] ushr 24).toDouble()
            sum += a; sx += a * (i % view.width); sy += a * (i / view.width)
        }
        return Triple(sum, if (sum > 0) (sx / sum).toFloat() else 0f, if (sum > 0) (sy / sum).toFloat() else 0f)
    }

    @Test
    fun appearsStandingBesideAPerchedBirdOnTheSideTowardTheCentre() {
        assertEquals("nothing without a bird", 0.0, drawn().first, 0.0)
        val cx = view.width * 0.3f
        val cy = view.height * 0.6f
        repeat(20) { bird(BirdMode.PERCHED, cx, cy); run(48) }
        val (sum, x, y) = drawn()
        assertTrue(sum > 0)
        // Bird in the left half: the figure stands right of it, at the bird's foot level.
        assertEquals(cx + 65f, x, 20f)
        assertTrue("between bird top and bottom: $y", y > cy - 30 && y < cy + 30)
    }

    @Test
    fun fliesBehindAFlyingBirdInEitherDirection() {
        val cy = view.height * 0.4f
        var cx = 216f
        // 4 px every 48 ms = 83 px/s: the flight target lies 0.55 * 80 + 0.45 * 90 = 84.5 px behind the
        // bird; a spring of stiffness 8 and damping 1.6 * sqrt(8) trails a target moving at 83 px/s
        // by 4.53 * 83 / 8 = 47 px more.
        repeat(50) { cx += 4f; bird(BirdMode.FLYING, cx, cy); run(48) }
        var (_, x, y) = drawn()
        assertEquals("behind, to the left, at $cx", cx - 132f, x, 25f)
        assertEquals(cy, y, 50f)
        repeat(50) { cx -= 4f; bird(BirdMode.FLYING, cx, cy); run(48) }
        x = drawn().second
        assertEquals("behind, to the right, at $cx", cx + 132f, x, 25f)
    }

    @Test
    fun fadesOutWhenTheBirdIsLostAndReappearsOnTheOtherSide() {
        repeat(20) { bird(BirdMode.PERCHED, view.width * 0.3f, view.height * 0.6f); run(48) }
        val full = drawn().first
        view.onTracking(TrackState(BirdMode.NONE, null, view.width, view.height, 0f))
        run(256) // alpha falls by exp(-4 * 0.256) = 0.36
        val fading = drawn().first
        assertTrue("fading: $fading of $full", fading > 0.2 * full && fading < 0.55 * full)
        run(1000)
        assertEquals("gone", 0.0, drawn().first, 0.0)

        // A bird in the right half: the figure now stands left of it.
        val cx = view.width * 0.7f
        repeat(20) { bird(BirdMode.PERCHED, cx, view.height * 0.6f); run(48) }
        assertEquals(cx - 65f, drawn().second, 20f)
    }
}
