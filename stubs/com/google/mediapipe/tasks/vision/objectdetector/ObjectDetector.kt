/*
 * Stand-in for MediaPipe tasks-vision, not the real library: an object detector without a model.
 * In each frame it finds the regions that are clearly darker than the frame's median brightness
 * (see DarkRegionFinder) and reports them as "bird" detections. Only the live-stream mode is
 * implemented: detectAsync copies the frame's pixels and hands them to one background thread of
 * the detector, which calls the result listener.
 */
package com.google.mediapipe.tasks.vision.objectdetector

import android.content.Context
import android.graphics.RectF
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.Detection
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Detects dark objects and names them "bird". Results of [detectAsync] arrive on the detector's
 * own thread, in input order. If more than [MAX_QUEUED_FRAMES] frames wait, the oldest waiting one
 * is dropped without a result, as a busy live stream would drop it.
 */
class ObjectDetector private constructor(private val options: ObjectDetectorOptions) : AutoCloseable {

    private val lock = Any()
    @Volatile
    private var closed = false
    private var lastTimestampMs = Long.MIN_VALUE
    private val finder = DarkRegionFinder()
    @Volatile
    private var workerThread: Thread? = null

    /** One thread, a bounded queue; exists only in live-stream mode. */
    private val worker: ThreadPoolExecutor? =
        if (options.runningMode == RunningMode.LIVE_STREAM) {
            ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS,
                ArrayBlockingQueue(MAX_QUEUED_FRAMES),
                { task ->
                    Thread(task, "mediapipe-object-detector").apply {
                        isDaemon = true
                        workerThread = this
                    }
                },
                ThreadPoolExecutor.DiscardOldestPolicy()
            )
        } else {
            null
        }

    /**
     * Queues [image] for detection; the result listener later receives the detections with
     * [timestampMs]. A timestamp not larger than the previous one goes to the error listener as
     * an IllegalArgumentException and the frame is skipped (thrown here when there is no error
     * listener). Frames after [close] are ignored.
     *
     * @throws IllegalStateException when the detector does not run in LIVE_STREAM mode.
     */
    fun detectAsync(image: MPImage, timestampMs: Long) {
        check(options.runningMode == RunningMode.LIVE_STREAM) {
            "detectAsync needs RunningMode.LIVE_STREAM, the detector runs in ${options.runningMode}"
        }
        val worker = worker ?: return
        if (closed) return
        // Copied now, on the caller's thread: the caller may reuse or recycle the bitmap.
        val pixels = image.readPixels()
        val width = image.width
        val height = image.height
        synchronized(lock) {
            if (closed) return
            if (timestampMs <= lastTimestampMs) {
                val error = IllegalArgumentException(
                    "Input timestamp must be monotonically increasing: $timestampMs after $lastTimestampMs"
                )
                val listener = options.errorListener ?: throw error
                worker.execute { if (!closed) listener.onError(error) }
                return
            }
            lastTimestampMs = timestampMs
            // Queued under the lock, so frames reach the thread in timestamp order.
            worker.execute { process(pixels, width, height, timestampMs, image) }
        }
    }

    /** Runs on the worker thread: detection, filtering and the listener call. */
    private fun process(pixels: IntArray, width: Int, height: Int, timestampMs: Long, image: MPImage) {
        if (closed) return
        val result = try {
            ObjectDetectorResult(detect(pixels, width, height), timestampMs)
        } catch (e: RuntimeException) {
            reportError(e)
            return
        }
        if (closed) return
        try {
            options.resultListener?.run(result, image)
        } catch (e: RuntimeException) {
            reportError(e)
        }
    }

    /** Dark regions as "bird" detections, after threshold, allowlist and result cap. */
    private fun detect(pixels: IntArray, width: Int, height: Int): List<Detection> {
        val allow = options.categoryAllowlist
        if (allow.isNotEmpty() && CATEGORY !in allow) return emptyList()
        val threshold = options.scoreThreshold
        val regions = finder.find(pixels, width, height)
            .filter { threshold == null || it.score >= threshold }
        val capped = if (options.maxResults > 0) regions.take(options.maxResults) else regions
        return capped.map { r ->
            Detection(
                listOf(Category(r.score, CATEGORY)),
                RectF(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat())
            )
        }
    }

    /** Hands [e] to the error listener, or rethrows it on this thread when there is none. */
    private fun reportError(e: RuntimeException) {
        val listener = options.errorListener ?: throw e
        listener.onError(e)
    }

    /**
     * Stops the worker thread; waiting frames are dropped. Waits briefly for a running listener
     * call to end, so no result arrives after close returns (unless called from that listener).
     */
    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
        }
        val worker = worker ?: return
        worker.shutdownNow()
        if (Thread.currentThread() !== workerThread) {
            try {
                worker.awaitTermination(CLOSE_WAIT_MS, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    /** Options of an [ObjectDetector]; created with [builder]. */
    class ObjectDetectorOptions private constructor(
        internal val baseOptions: BaseOptions,
        internal val runningMode: RunningMode,
        /** Detections scoring below are dropped; null keeps all. */
        internal val scoreThreshold: Float?,
        /** At most this many detections per frame; -1 for no limit. */
        internal val maxResults: Int,
        /** When not empty, only these category names are reported. */
        internal val categoryAllowlist: List<String>,
        internal val resultListener: OutputHandler.ResultListener<ObjectDetectorResult, MPImage>?,
        internal val errorListener: ErrorListener?
    ) {

        /** Collects the options; [build] checks that they fit together. */
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var scoreThreshold: Float? = null
            private var maxResults = -1
            private var categoryAllowlist: List<String> = emptyList()
            private var resultListener: OutputHandler.ResultListener<ObjectDetectorResult, MPImage>? = null
            private var errorListener: ErrorListener? = null

            fun setBaseOptions(value: BaseOptions): Builder {
                baseOptions = value
                return this
            }

            fun setRunningMode(value: RunningMode): Builder {
                runningMode = value
                return this
            }

            fun setScoreThreshold(value: Float): Builder {
                scoreThreshold = value
                return this
            }

            fun setMaxResults(value: Int): Builder {
                maxResults = value
                return this
            }

            fun setCategoryAllowlist(value: List<String>): Builder {
                categoryAllowlist = value.toList()
                return this
            }

            fun setResultListener(value: OutputHandler.ResultListener<ObjectDetectorResult, MPImage>): Builder {
                resultListener = value
                return this
            }

            fun setErrorListener(value: ErrorListener): Builder {
                errorListener = value
                return this
            }

            /**
             * @throws IllegalArgumentException without base options, with maxResults 0 or below
             * -1, or in LIVE_STREAM mode without a result listener (or with one in another mode).
             */
            fun build(): ObjectDetectorOptions {
                val base = requireNotNull(baseOptions) { "ObjectDetectorOptions need base options" }
                require(maxResults > 0 || maxResults == -1) { "maxResults must be positive or -1" }
                if (runningMode == RunningMode.LIVE_STREAM) {
                    require(resultListener != null) { "LIVE_STREAM mode needs a result listener" }
                } else {
                    require(resultListener == null) { "A result listener is only allowed in LIVE_STREAM mode" }
                }
                return ObjectDetectorOptions(
                    base, runningMode, scoreThreshold, maxResults, categoryAllowlist,
                    resultListener, errorListener
                )
            }
        }

        companion object {
            @JvmStatic
            fun builder(): Builder = Builder()
        }
    }

    companion object {
        /** The one category this stand-in reports. */
        private const val CATEGORY = "bird"
        /** Frames that may wait for the worker before the oldest is dropped. */
        private const val MAX_QUEUED_FRAMES = 8
        /** How long close waits for a running listener call. */
        private const val CLOSE_WAIT_MS = 1000L

        /**
         * Creates the detector. No model file is read: the model asset path is kept only for
         * show, so [context] is unused.
         */
        @JvmStatic
        fun createFromOptions(context: Context, options: ObjectDetectorOptions): ObjectDetector =
            ObjectDetector(options)
    }
}
