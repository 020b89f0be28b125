/*
 * Robolectric tests of BirdDetector's per-frame work, fed with Frame, an ImageProxy that wraps a
 * bitmap and records close(). The first test checks luma stats on alternate frames, spot metering,
 * centre cropping under digital zoom, and that a failing frame is still closed. The second blocks
 * the detector's thread inside the first result while more frames queue, then checks that each
 * result carries the shift since the previous frame and that onCameraMotion gets both sensor
 * timestamps.
 */
package de.bralario.fabelblick

import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BirdDetectorTest {
    /**
     * A null bitmap makes width, height and toBitmap throw, which stands for a frame whose buffer
     * cannot be read.
     */
    private class Frame(private val bitmap: Bitmap?, override val timestamp: Long = 0L) : ImageProxy, ImageInfo {
        var closed = false
        override val width get() = bitmap!!.width
        override val height get() = bitmap!!.height
        override val imageInfo get() = this
        override val rotationDegrees get() = 0
        override fun toBitmap() = bitmap ?: throw IllegalStateException("no buffer")
        override fun close() { closed = true }
    }

    /**
     * Pixel index it maps to x = it % w and y = it / w, so color is called once per pixel, row by
     * row.
     */
    private fun frame(w: Int, h: Int, ts: Long = 0L, color: (x: Int, y: Int) -> Int) =
        Frame(Bitmap.createBitmap(IntArray(w * h) { color(it % w, it / w) }, w, h, Bitmap.Config.ARGB_8888), ts)

    private fun gray(v: Int) = Color.rgb(v, v, v)

    private class Result(val ts: Long, val dx: Float, val dy: Float)

    /**
     * Results are added on the detector's thread and read on the test thread.
     */
    private val results = Collections.synchronizedList(mutableListOf<Result>())
    private var onResult: (Result) -> Unit = {}
    private val detector = BirdDetector(RuntimeEnvironment.getApplication()) { _, _, _, ts, dx, dy ->
        Result(ts, dx, dy).also { results += it; onResult(it) }
    }
    private val stats = mutableListOf<FrameStats>()

    @After
    fun close() = detector.close()

    @Test
    fun everyOtherFrameIsMeasuredForLumaStatsAndTheSpot() {
        detector.onStats = { stats += it }
        // 40 sampled rows (y = 1, 4, .. 118): one of gray 3, 38 of (200, 80, 40) = luma 111, one of 252.
        val bands = frame(160, 120) { _, y -> if (y < 3) gray(3) else if (y >= 117) gray(252) else Color.rgb(200, 80, 40) }
        detector.detect(bands)
        assertTrue(bands.closed)
        val s = stats.single()
        // (3 + 4218 + 252) / 40 = 111.825.
        assertEquals((3 + 38 * 111 + 252) / 40f, s.mean, 1e-3f)
        assertEquals(3, s.p2)     // 2.5 % of samples lie at 3 or below
        assertEquals(252, s.p98)  // only 97.5 % lie at 111 or below
        assertEquals(0.025f, s.lowClip, 1e-5f)
        assertEquals(0.025f, s.highClip, 1e-5f)
        assertNull(s.spotMean)
        assertEquals(160 to 120, s.imageWidth to s.imageHeight)

        // Spot at (0.25, 0.5) = pixel (40, 60), half size 0.06 * 120 = 7: inside the dark patch.
        detector.spot = 0.25f to 0.5f
        // The patch spans x 32..48 and y 52..68, a margin of 8 around pixel (40, 60), so the ±7
        // spot lies fully in gray 30.
        val patch = frame(160, 120) { x, y -> if (x in 32..48 && y in 52..68) gray(30) else gray(200) }
        detector.detect(patch) // odd frame: not measured
        assertEquals(1, stats.size)
        detector.detect(patch)
        assertEquals(30f, stats[1].spotMean!!, 1e-3f)

        // Digital zoom 2 measures the centre half only.
        detector.spot = null
        detector.digitalZoom = 2f
        // 80 until 240 and 60 until 180 is exactly the middle half of 320×240 in each direction.
        val centre = frame(320, 240) { x, y -> if (x in 80 until 240 && y in 60 until 180) gray(40) else gray(220) }
        detector.detect(centre)
        detector.detect(centre)
        assertEquals(40f, stats[2].mean, 1e-3f)
        // The reported size is the cropped 160×120, not the frame's 320×240.
        assertEquals(160 to 120, stats[2].imageWidth to stats[2].imageHeight)

        val broken = Frame(null)
        detector.detect(broken)
        assertTrue("closed after a failure", broken.closed)
    }

    @Test
    fun eachResultGetsTheMotionQueuedUpToItsTimestamp() {
        val motion = Collections.synchronizedList(mutableListOf<List<Number>>())
        detector.onCameraMotion = { dx, dy, w, h, f0, f1 -> motion += listOf(dx, dy, w, h, f0, f1) }
        val firstIn = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The detector's thread waits in the first result while two more frames are queued.
        onResult = { if (results.size == 1) { firstIn.countDown(); release.await(10, TimeUnit.SECONDS) } }
        fun scene(ox: Int, oy: Int, ts: Long) = MotionEstimatorTest.frame(ox, oy).let { luma ->
            frame(160, 120, ts) { x, y -> gray(luma[y * 160 + x]) }
        }
        detector.detect(scene(100, 100, 1_000L))
        assertTrue(firstIn.await(10, TimeUnit.SECONDS))
        detector.detect(scene(104, 100, 2_000L)) // view moved right 4: content shifts by -4
        detector.detect(scene(98, 103, 3_000L))  // then (+6, -3)
        release.countDown()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s because results arrive asynchronously after the release.
        while (results.size < 3 && System.currentTimeMillis() < deadline) Thread.sleep(10)

        assertEquals(3, results.size)
        assertTrue(results[0].ts < results[1].ts && results[1].ts < results[2].ts)
        // The first frame has no earlier frame, so its shift is 0.
        assertEquals(0f, results[0].dx, 0f)
        assertEquals(-4f, results[1].dx, 0.3f)
        assertEquals(0f, results[1].dy, 0.3f)
        assertEquals(6f, results[2].dx, 0.3f)
        assertEquals(-3f, results[2].dy, 0.3f)
        // Sensor times of both frames go along with each measured shift.
        assertEquals(listOf<Number>(160, 120, 1_000L, 2_000L), motion[0].drop(2))
        assertEquals(listOf<Number>(160, 120, 2_000L, 3_000L), motion[1].drop(2))
    }
}
