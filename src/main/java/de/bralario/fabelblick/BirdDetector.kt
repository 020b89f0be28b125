/*
 * Finds birds in camera frames and reports their boxes together with how far the camera moved in
 * the meantime. Each frame is center-cropped for the digital zoom, scaled and rotated into one
 * bitmap. Motion estimation, the edge search and the exposure statistics then read that bitmap
 * before the optional color filter is applied. Timestamps link the two halves: detect queues
 * motion shifts under the frame's timestamp, and handleResult drains every shift up to the
 * timestamp of the result it receives. Fields such as the zoom, spot, correction and callbacks are
 * volatile so that another thread can change them between frames.
 */
package de.bralario.fabelblick

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.ImageProxy
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetectorResult
import java.io.Closeable
import kotlin.collections.ArrayDeque
import kotlin.math.abs

/**
 * Kapselt den MediaPipe-Objektdetektor im Live-Modus, beschränkt auf die Kategorie "bird".
 * Jedes Kamerabild wird auf den Digitalzoom zugeschnitten, verkleinert und gedreht. Auf dem
 * unkorrigierten Bild laufen Bewegungsschätzung, Kantensuche und Belichtungsmessung, danach
 * optional die Farbkorrektur vor der Erkennung. Ergebnisse gehen mit der bis dahin
 * aufgelaufenen Kamerabewegung an [onResult].
 */
class BirdDetector(
    context: Context,
    private val onResult: (boxes: List<Box>, width: Int, height: Int, timestampMs: Long, dx: Float, dy: Float) -> Unit
) : Closeable {

    /**
     * Runs in live-stream mode, so results arrive later through the result listener rather than as
     * a return value of detectAsync.
     */
    private val detector: ObjectDetector

    // Messmodus: Tippposition (normiert 0..1) und Ergebnis-Ruf für die Belichtungsanzeige
    @Volatile
    var spot: Pair<Float, Float>? = null
    @Volatile
    var onStats: ((FrameStats) -> Unit)? = null

    // Kamerabewegung je Bild (Pixel im analysierten Bild) mit den Sensorzeitpunkten beider Aufnahmen
    @Volatile
    var onCameraMotion: ((dx: Float, dy: Float, width: Int, height: Int, frame0Ns: Long, frame1Ns: Long) -> Unit)? = null
    @Volatile
    var digitalZoom = 1f

    // Farbkorrektur (Helligkeit/Weißabgleich) vor der Detektoranalyse
    @Volatile
    var correction: ColorMatrixColorFilter? = null
    /**
     * Reused for every frame; only its color filter is swapped for the current correction.
     */
    private val correctionPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * Last timestamp passed to detectAsync; the next one is kept at least 1 ms larger.
     */
    private var lastTimestampMs = 0L
    /**
     * Zoom factor of the previous frame; a change restarts motion estimation, because shifts
     * measured at different crop scales cannot be compared.
     */
    private var lastCrop = 1f
    /**
     * Pixel buffers grow on demand and are never shrunk, so frames of equal size allocate nothing.
     */
    private var pixels = IntArray(0)
    // Kantensuche in einem gedrehten Ausschnitt, auf jedem zweiten Bild
    @Volatile
    var edgeQuery: EdgeQuery? = null
    @Volatile
    var onEdge: ((EdgeSearch) -> Unit)? = null
    private val edgeFinder = EdgeFinder()
    private var edgePixels = IntArray(0)
    private var edgePatch: Bitmap? = null
    /**
     * Decides between edge search (odd values) and exposure measurement (even values), so each
     * runs on every other frame and they alternate.
     */
    private var frameIndex = 0
    // Sensorzeitpunkt des vorigen Bildes
    private var lastFrameNs = 0L
    // Kamerabewegungsschätzung vor der Farbkorrektur am unverfälschten Bildinhalt.
    private val motion = MotionEstimator()
    private var motionPixels = IntArray(0)
    // Verschiebungen warten bis zum Ergebnis der zugehörigen Erkennung
    private val pendingMotion = ArrayDeque<Triple<Long, Float, Float>>()
    @Volatile
    private var motionResetRequested = false

    /**
     * Limits the detector to the category "bird", keeps at most five detections per frame and
     * drops scores below SCORE_THRESHOLD.
     */
    init {
        val baseOptions = BaseOptions.builder()
            .setModelAssetPath(MODEL_ASSET)
            .build()

        val options = ObjectDetector.ObjectDetectorOptions.builder()
            .setBaseOptions(baseOptions)
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setScoreThreshold(SCORE_THRESHOLD)
            .setMaxResults(5)
            .setCategoryAllowlist(listOf("bird"))
            .setResultListener { result, input -> handleResult(result, input) }
            .setErrorListener { error ->
                Log.e(TAG, "Fehler im Detektor", error)
            }
            .build()

        detector = ObjectDetector.createFromOptions(context, options)
    }

    /** Verarbeitet einen Kamera-Frame asynchron. Der Frame wird in jedem Fall geschlossen. */
    fun detect(proxy: ImageProxy) {
        try {
            val rotation = proxy.imageInfo.rotationDegrees
            var bitmap = proxy.toBitmap()
            val crop = digitalZoom.coerceAtLeast(1f)
            val cw = (bitmap.width / crop).toInt().coerceIn(1, bitmap.width)
            val ch = (bitmap.height / crop).toInt().coerceIn(1, bitmap.height)
            // Digitalzoom-Ausschnitt, Seitenbegrenzung und Drehung in einer Transformation
            val scale = minOf(1f, MAX_INPUT_SIDE / maxOf(cw, ch).toFloat())
            // The copy is skipped when there is no crop, no scaling and no rotation. Example: a
            // 1920x1080 frame at zoom 2 gives a 960x540 center region, which is scaled by 640/960
            // to 640x360 and rotated 90° to 360x640.
            if (cw != bitmap.width || ch != bitmap.height || scale != 1f || rotation != 0) {
                val matrix = Matrix().apply {
                    postScale(scale, scale)
                    postRotate(rotation.toFloat())
                }
                bitmap = Bitmap.createBitmap(
                    bitmap,
                    (bitmap.width - cw) / 2,
                    (bitmap.height - ch) / 2,
                    cw,
                    ch,
                    matrix,
                    true
                )
            }
            // Streng steigende Zeitstempel für MediaPipe
            val timestamp = maxOf(SystemClock.uptimeMillis(), lastTimestampMs + 1)
            lastTimestampMs = timestamp
            // Bei angefordertem Reset oder geändertem Digitalzoom die Bewegungsschätzung neu beginnen
            if (motionResetRequested || crop != lastCrop) {
                motionResetRequested = false
                motion.reset()
                lastCrop = crop
            }
            // Sensor timestamp in nanoseconds. The first frame reports 0 as the previous time,
            // because lastFrameNs starts at 0.
            val frame1Ns = proxy.imageInfo.timestamp
            // Kamerabewegung auf dem unkorrigierten Bild schätzen
            estimateMotion(bitmap, timestamp, lastFrameNs, frame1Ns)
            lastFrameNs = frame1Ns
            // Kantensuche nur auf jedem zweiten Bild
            if (frameIndex % 2 == 1) edgeQuery?.let { findEdge(bitmap, it) }
            // Belichtungsmessung auf dem unkorrigierten Bild, jedes zweite Bild
            if (frameIndex++ % 2 == 0) onStats?.invoke(measure(bitmap))
            // Farbkorrektur erst nach der Messung
            correction?.let { cf ->
                val corrected = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                correctionPaint.colorFilter = cf
                Canvas(corrected).drawBitmap(bitmap, 0f, 0f, correctionPaint)
                bitmap = corrected
            }
            // Boxes returned later refer to this cropped, rotated and possibly corrected bitmap.
            detector.detectAsync(BitmapImageBuilder(bitmap).build(), timestamp)
        } catch (e: Exception) {
            Log.e(TAG, "Fehler bei der Bildanalyse", e)
        } finally {
            proxy.close()
        }
    }

    /**
     * Detections that have no category are dropped.
     */
    private fun handleResult(result: ObjectDetectorResult, input: MPImage) {
        // Boxen im Koordinatenraum des detektierten Bildes; aufgelaufene Kamerabewegung bis zum Ergebniszeitpunkt aufsummieren
        val boxes = result.detections().mapNotNull { detection ->
            val category = detection.categories().firstOrNull() ?: return@mapNotNull null
            val box = detection.boundingBox()
            Box(box.left, box.top, box.right, box.bottom, category.score())
        }
        val t1 = result.timestampMs()
        var observedDx = 0f
        var observedDy = 0f
        synchronized(pendingMotion) {
            // Shifts queued for later frames stay in the queue for a later result. Every shift up
            // to this result is summed, so dx and dy describe the total camera motion since the
            // previous result.
            while (pendingMotion.isNotEmpty() && pendingMotion.first().first <= t1) {
                val m = pendingMotion.removeFirst()
                observedDx += m.second
                observedDy += m.third
            }
        }
        onResult(
            boxes,
            input.width,
            input.height,
            t1,
            observedDx,
            observedDy
        )
    }

    /** Setzt die Bewegungsschätzung ab dem nächsten Bild zurück. */
    fun resetMotion() {
        // Only sets a flag; detect performs the reset at the start of its next frame, on its own
        // thread.
        motionResetRequested = true
    }

    /** Schätzt die Kamerabewegung auf einem verkleinerten Graubild und merkt sie für die
     *  zugehörige Erkennung vor. Das Ergebnis geht mit den Sensorzeitpunkten beider
     *  Aufnahmen an [onCameraMotion]. */
    private fun estimateMotion(bitmap: Bitmap, timestamp: Long, frame0Ns: Long, frame1Ns: Long) {
        // Works at a fixed width of 160. Example: 640x360 gives 160x90, and the scale factor s = 4
        // turns a shift of 1.5 into 6 pixels.
        val dw = MOTION_WIDTH
        val dh = (bitmap.height * dw / bitmap.width).coerceAtLeast(8)
        val gray = Bitmap.createScaledBitmap(bitmap, dw, dh, true)
        if (motionPixels.size < dw * dh) motionPixels = IntArray(dw * dh)
        gray.getPixels(motionPixels, 0, dw, 0, 0, dw, dh)
        // Recycles only a newly created copy, never the frame bitmap, which is still needed after
        // this call.
        if (gray != bitmap) gray.recycle()
        for (i in 0 until dw * dh) {
            val c = motionPixels[i]
            // Integer luma with weights 77/150/29, which sum to 256, so the shift by 8 keeps the
            // values in 0..255.
            motionPixels[i] = ((c shr 16 and 255) * 77 + (c shr 8 and 255) * 150 + (c and 255) * 29) shr 8
        }
        // A null estimate queues nothing and skips onCameraMotion for this frame.
        val m = motion.update(motionPixels, dw, dh) ?: return
        val s = bitmap.width.toFloat() / dw
        val shiftX = m.dx * s
        val shiftY = m.dy * s
        synchronized(pendingMotion) {
            pendingMotion.addLast(Triple(timestamp, shiftX, shiftY))
            // Warteschlange auf 30 Einträge begrenzen
            while (pendingMotion.size > 30) pendingMotion.removeFirst()
        }
        onCameraMotion?.invoke(shiftX, shiftY, bitmap.width, bitmap.height, frame0Ns, frame1Ns)
    }

    /** Sucht Kantenkandidaten in einem gedrehten Ausschnitt um den Abfragepunkt. */
    private fun findEdge(bitmap: Bitmap, q: EdgeQuery) {
        // Half sizes are clamped to at least 4 and at most the bitmap dimensions.
        val hw = q.halfW.toInt().coerceIn(4, bitmap.width)
        val hh = q.halfH.toInt().coerceIn(4, bitmap.height)
        val size = 2 * hw + 5 to 2 * hh + 9
        // Reuses the previous patch bitmap if its size has not changed.
        val patch = edgePatch?.takeIf { it.width == size.first && it.height == size.second }
            ?: Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888).also { edgePatch = it }
        // Gedrehten Ausschnitt um (x, y) aus dem Bild abtasten
        val samplePaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
            shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        // Moves the query point to the patch center and rotates by the negative angle, so the
        // patch axes follow the query's direction. Pixels outside the image repeat the edge pixels
        // because the shader uses CLAMP.
        Canvas(patch).apply {
            translate(size.first / 2f, size.second / 2f)
            rotate(-Math.toDegrees(q.angle.toDouble()).toFloat())
            translate(-q.x, -q.y)
            drawPaint(samplePaint)
        }
        // Versatz der Ausschnittzeilen zur y-Koordinate im Bild
        val refY = q.y - size.second / 2f

        if (edgePixels.size < size.first * size.second) {
            edgePixels = IntArray(size.first * size.second)
        }
        patch.getPixels(edgePixels, 0, size.first, 0, 0, size.first, size.second)
        for (i in 0 until size.first * size.second) {
            val c = edgePixels[i]
            edgePixels[i] = ((c shr 16 and 255) * 77 + (c shr 8 and 255) * 150 + (c and 255) * 29) shr 8
        }
        val cy = size.second / 2
        val raw = edgeFinder.candidates(
            edgePixels,
            size.first,
            size.second,
            size.first / 2,
            cy,
            hw,
            hh
        )
        // Reports the clamped half sizes that were actually used, not the requested ones.
        val used = EdgeQuery(q.x, q.y, hw.toFloat(), hh.toFloat(), q.angle)
        // Only the y coordinates of the candidates are shifted by refY; x stays in patch columns.
        onEdge?.invoke(EdgeSearch(used, raw.map { it.copy(y = it.y + refY) }, bitmap.width, bitmap.height))
    }

    private fun measure(bitmap: Bitmap): FrameStats {
        val w = bitmap.width
        val h = bitmap.height
        val size = w * h
        if (pixels.size < size) pixels = IntArray(size)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val hist = IntArray(256)
        var sum = 0L
        var count = 0
        val sp = spot
        val sx = sp?.let { (it.first * w).toInt() } ?: 0
        val sy = sp?.let { (it.second * h).toInt() } ?: 0
        // Halbe Kantenlänge des Messfelds um den Tipppunkt
        val sr = (minOf(w, h) * SPOT_RADIUS).toInt().coerceAtLeast(2)
        var spotSum = 0L
        var spotCount = 0
        // Samples every third pixel in each direction, starting at 1. For 640x360 that is 213x120
        // = 25,560 samples.
        for (y in 1 until h step 3) {
            val row = y * w
            for (x in 1 until w step 3) {
                val c = pixels[row + x]
                val r = (c shr 16) and 255
                val g = (c shr 8) and 255
                val b = c and 255
                val lum = (r * 77 + g * 150 + b * 29) shr 8
                hist[lum]++
                sum += lum
                count++
                if (sp != null && abs(x - sx) <= sr && abs(y - sy) <= sr) {
                    spotSum += lum
                    spotCount++
                }
            }
        }
        var blacks = 0
        for (i in 0..LOW_CLIP) blacks += hist[i]
        var clipped = 0
        for (i in HIGH_CLIP until 256) clipped += hist[i]
        // Guards the divisions against a frame with no samples.
        val total = count.coerceAtLeast(1)
        return FrameStats(
            sum.toFloat() / total,
            percentile(count, hist, 0.02f),
            percentile(count, hist, 0.98f),
            blacks.toFloat() / total,
            clipped.toFloat() / total,
            if (spotCount > 0) spotSum.toFloat() / spotCount else null,
            w,
            h
        )
    }

    /** Kleinste Helligkeitsstufe, bei der die kumulierte Häufigkeit den Anteil [q] der
     *  Stichprobe übersteigt. */
    private fun percentile(count: Int, hist: IntArray, q: Float): Int {
        // Example: with 1000 samples and q = 0.02, the target is 20, so the result is the first
        // level at which the running total exceeds 20.
        val target = (count * q).toInt()
        var acc = 0
        for (i in 0 until 256) {
            acc += hist[i]
            if (acc > target) return i
        }
        // Reached only if the histogram holds no more than target samples, such as when count is
        // 0.
        return 255
    }

    override fun close() {
        detector.close()
    }

    private companion object {
        const val MODEL_ASSET = "efficientdet_lite0.tflite"
        const val SCORE_THRESHOLD = 0.3f
        // Belichtungsmessung
        const val SPOT_RADIUS = 0.06f
        /**
         * Levels 0..8 count as black and levels 248..255 count as clipped.
         */
        const val LOW_CLIP = 8
        const val HIGH_CLIP = 248
        // Größte Seite der Detektoreingabe
        const val MAX_INPUT_SIDE = 640f
        // Bildbreite für die Bewegungsschätzung
        const val MOTION_WIDTH = 160
        const val TAG = "BirdDetector"
    }
}
