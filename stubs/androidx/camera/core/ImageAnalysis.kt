/*
 * Stand-in for CameraX (androidx.camera), not the real library: the analysis use case. Each frame
 * of the bound camera goes to the analyzer on its executor as an ImageProxy; while the previous
 * ImageProxy is not closed, frames are skipped (STRATEGY_KEEP_ONLY_LATEST, the only strategy).
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.os.SystemClock
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

/** Hands camera frames to an [Analyzer]. */
class ImageAnalysis private constructor() : UseCase() {

    /** Analyzes one frame and closes it when done. */
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    /** Builds an [ImageAnalysis]. */
    class Builder {
        /** Only [STRATEGY_KEEP_ONLY_LATEST] is known here. */
        fun setBackpressureStrategy(strategy: Int): Builder {
            require(strategy == STRATEGY_KEEP_ONLY_LATEST) { "unknown backpressure strategy $strategy" }
            return this
        }

        fun build(): ImageAnalysis = ImageAnalysis()
    }

    @Volatile
    private var target: Pair<Executor, Analyzer>? = null

    /** The frame handed out and not yet closed. */
    private val open = AtomicReference<ImageProxy?>(null)

    /** Sends the frames to [analyzer], run on [executor]. */
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = executor to analyzer
    }

    /** Stops sending frames. */
    fun clearAnalyzer() {
        target = null
    }

    override fun onFrame(frame: Bitmap) {
        val (executor, analyzer) = target ?: return
        val proxy = FrameProxy(frame, SystemClock.elapsedRealtimeNanos())
        if (!open.compareAndSet(null, proxy)) return
        executor.execute { analyzer.analyze(proxy) }
    }

    private inner class FrameProxy(private val bitmap: Bitmap, timestampNs: Long) : ImageProxy, ImageInfo {
        override val width get() = bitmap.width
        override val height get() = bitmap.height
        override val imageInfo: ImageInfo get() = this
        override val rotationDegrees get() = 0
        override val timestamp = timestampNs

        override fun toBitmap() = bitmap

        override fun close() {
            open.compareAndSet(this, null)
        }
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
