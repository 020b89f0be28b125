package de.bralario.fabelblick

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The tracker's rules (see BirdTracker's comments); images are 1000 x 1000, so speed is shift / 1000 / dt. */
class BirdTrackerTest {
    private val tracker = BirdTracker()

    private fun box(cx: Float, cy: Float, w: Float = 40f, h: Float = 30f, score: Float = 0.9f) =
        Box(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2, score)

    private fun update(ts: Long, vararg boxes: Box) = tracker.update(boxes.toList(), 1000, 1000, ts)

    private fun assertCentre(x: Float, y: Float, s: TrackState) {
        assertEquals("centre x", x, s.box!!.centerX, 1e-3f)
        assertEquals("centre y", y, s.box!!.centerY, 1e-3f)
    }

    @Test
    fun firstSightingTakesTheBestScoringBoxAsIsAndPerchedAtRest() {
        val none = update(0)
        assertEquals(BirdMode.NONE, none.mode)
        assertNull(none.box)

        val s = update(100, box(100f, 100f, score = 0.4f), box(700f, 500f, 60f, 40f, score = 0.9f))
        assertEquals(BirdMode.PERCHED, s.mode)
        assertEquals(0f, s.speed, 0f)
        assertEquals(Box(670f, 480f, 730f, 520f, 1f), s.box)
    }

    @Test
    fun updateBlendsHalfwayAndSpeedFollowsTheWorkedExample() {
        update(1000, box(100f, 500f, 40f, 30f))
        // Track at x=100, box at 140 -> 120; a smoothed 20 px in 0.1 s on 1000 px -> 0.2, speed 0.35 * 0.2.
        val s = update(1100, box(140f, 500f, 60f, 50f))
        assertCentre(120f, 500f, s)
        assertEquals(50f, s.box!!.width, 1e-3f)
        assertEquals(40f, s.box!!.height, 1e-3f)
        assertEquals(0.07f, s.speed, 1e-4f)
        // 0.07 lies between the thresholds: a perched bird stays perched.
        assertEquals(BirdMode.PERCHED, s.mode)
    }

    @Test
    fun cameraMotionShiftsTheTrackSoPanningIsNoBirdSpeed() {
        update(1000, box(100f, 500f))
        update(1100, box(140f, 500f)) // track (120, 500), speed 0.07
        tracker.onCameraMotion(30f, -10f)
        val s = update(1200, box(150f, 490f)) // exactly where the pan moved the track
        assertCentre(150f, 490f, s)
        assertEquals(0.07f * 0.65f, s.speed, 1e-4f) // no measured motion: only the smoothing decay
    }

    @Test
    fun fliesAtOnceAboveFlyThresholdAndLandsOnlyAfterAFullCalmHold() {
        update(1000, box(500f, 500f))
        // 100 px smoothed in 0.1 s -> 1.0 per second, speed 0.35 > 0.12.
        assertEquals(BirdMode.FLYING, update(1100, box(700f, 500f)).mode)
        // The box stays on the track (600): speed only decays by 0.65 per frame:
        // 0.2275, 0.148, 0.096 (between the thresholds: still flying), 0.0625, 0.0406 (calm from 1600).
        // At 2000 a 15 px step (box 630) lifts it to about 0.06: the calm timer restarts at 2100.
        for (ts in 1200L..2700L step 100) {
            val x = if (ts == 2000L) 630f else if (ts > 2000L) 615f else 600f
            assertEquals("at $ts", BirdMode.FLYING, update(ts, box(x, 500f)).mode)
        }
        // 700 ms after the calm spell began at 2100.
        assertEquals(BirdMode.PERCHED, update(2800, box(615f, 500f)).mode)
    }

    @Test
    fun longStepsHalveTheSpeedAndABirdMissingOverLostTimeIsDropped() {
        update(1000, box(500f, 500f))
        update(1100, box(700f, 500f)) // track 600, speed 0.35
        for (ts in 1200L..1500L step 100) {
            val s = update(ts)
            assertEquals(BirdMode.FLYING, s.mode)
            assertCentre(600f, 500f, s)
        }
        // Measured from the last accepted box: 0.5 s > 0.4 s, so the speed halves.
        assertEquals(0.175f, update(1600, box(600f, 500f)).speed, 1e-4f)
        assertEquals(BirdMode.FLYING, update(2800).mode) // exactly 1200 ms: not yet lost
        val lost = update(2801)
        assertEquals(BirdMode.NONE, lost.mode)
        assertNull(lost.box)
        assertEquals(0f, lost.speed, 0f)
        // A new box far away starts a new track.
        val again = update(2900, box(100f, 100f))
        assertEquals(BirdMode.PERCHED, again.mode)
        assertCentre(100f, 100f, again)
        assertEquals(0f, again.speed, 0f)
    }

    @Test
    fun zoomHoldSnapsToTheBoxThenZoomWidensTheLimitAndDividesTheSpeed() {
        update(900, box(500f, 500f))
        tracker.onZoomChanged(2f, 1000) // hold until 1500
        // 450 px away, beyond the normal limit: taken directly, size too, no speed, no mode change.
        var s = update(1000, box(500f, 950f, 80f, 60f))
        assertEquals(Box(460f, 920f, 540f, 980f, 1f), s.box)
        assertEquals(0f, s.speed, 0f)
        assertEquals(BirdMode.PERCHED, s.mode)
        s = update(1400, box(520f, 950f, 80f, 60f))
        assertCentre(520f, 950f, s)
        assertEquals(0f, s.speed, 0f)
        // At 1500 the hold is over: 400 px lies within 0.35 * 2 * 1000; smoothed 200 px in 0.1 s at zoom 2 -> 1.0.
        s = update(1500, box(920f, 950f, 80f, 60f))
        assertCentre(720f, 950f, s)
        assertEquals(0.35f, s.speed, 1e-4f)
        assertEquals(BirdMode.FLYING, s.mode)
    }

    @Test
    fun jumpLimitKeepsTheNearestBoxInReachAndTreatsFarOnesAsMissing() {
        update(1000, box(500f, 500f))
        // 360 px is beyond 0.35 * 1000 whatever its score; of the two in reach the nearer wins.
        var s = update(1100, box(860f, 500f, score = 0.99f), box(500f, 800f, score = 0.5f), box(300f, 500f, score = 0.2f))
        assertCentre(400f, 500f, s)
        s = update(1200, box(760f, 500f))
        assertCentre(400f, 500f, s)
        assertCentre(400f, 500f, update(2300, box(760f, 500f)))
        assertEquals(BirdMode.NONE, update(2301, box(760f, 500f)).mode) // 1201 ms since the last box taken

        // The zoom widens the limit, but to one image height at most: 4 * 0.35 -> 1.
        val zoomed = BirdTracker()
        zoomed.update(listOf(box(500f, 500f)), 1000, 1000, 1000)
        zoomed.onZoomChanged(4f, 1000)
        assertEquals(500f, zoomed.update(listOf(box(1550f, 500f)), 1000, 1000, 1500).box!!.centerX, 1e-3f)
        assertEquals(975f, zoomed.update(listOf(box(1450f, 500f)), 1000, 1000, 1600).box!!.centerX, 1e-3f)
    }
}
