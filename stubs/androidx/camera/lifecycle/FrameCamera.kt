/*
 * Stand-in for CameraX (androidx.camera), not the real library: the camera device of this
 * stand-in. Its frames are image files, named by the system property fabelblick.frames (a folder,
 * whose PNG/JPEG files are used in name order, or files separated by File.pathSeparator); without
 * it no frames come. While bound it delivers them in order, looping, one per fabelblick.frameMs
 * (default 100) of the Android clock, posted on the main looper. Each frame is zoomed (centre crop
 * of 1/zoom, scaled back to the frame size) and exposed (RGB times 2^(index * step)) before it
 * goes to the bound use cases. Files are decoded once and kept.
 */
package androidx.camera.lifecycle

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Range
import android.util.Rational
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.ExposureState
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import kotlin.math.pow

/** The one camera: plays image files as frames. */
internal class FrameCamera : Camera, CameraInfo, CameraControl {

    override val cameraInfo: CameraInfo get() = this
    override val cameraControl: CameraControl get() = this

    private val files = frameFiles()
    private val decoded = arrayOfNulls<Bitmap>(files.size)
    private val frameMs = System.getProperty("fabelblick.frameMs")?.toLongOrNull()?.coerceAtLeast(1) ?: 100L
    private var next = 0
    private val useCases = mutableListOf<UseCase>()
    private val handler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    @Volatile
    private var zoom = MIN_ZOOM

    @Volatile
    private var exposureIndex = 0

    private val zoomData = MutableLiveData<ZoomState>(Zoom(MIN_ZOOM))

    override val zoomState: LiveData<ZoomState> get() = zoomData

    override val exposureState: ExposureState = object : ExposureState {
        override val exposureCompensationIndex get() = exposureIndex
        override val exposureCompensationRange = EXPOSURE_RANGE
        override val exposureCompensationStep = EXPOSURE_STEP
        override val isExposureCompensationSupported = true
    }

    private val tick = object : Runnable {
        override fun run() {
            deliver()
            handler.postDelayed(this, frameMs)
        }
    }

    /** Adds [cases] and (re)starts the frames, the first one [frameMs] from now. */
    fun bind(cases: List<UseCase>) {
        cases.forEach { if (it !in useCases) useCases += it }
        handler.removeCallbacks(tick)
        if (files.isNotEmpty()) handler.postDelayed(tick, frameMs)
    }

    /** Stops the frames and forgets the use cases. */
    fun stop() {
        handler.removeCallbacks(tick)
        useCases.clear()
    }

    override fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
        val r = ratio.coerceIn(MIN_ZOOM, MAX_ZOOM)
        zoom = r
        if (Looper.myLooper() == Looper.getMainLooper()) zoomData.value = Zoom(r) else zoomData.postValue(Zoom(r))
        return DoneFuture(null)
    }

    override fun setExposureCompensationIndex(value: Int): ListenableFuture<Int> {
        val index = value.coerceIn(EXPOSURE_RANGE.lower, EXPOSURE_RANGE.upper)
        exposureIndex = index
        return DoneFuture(index)
    }

    private fun deliver() {
        val i = next
        next = (next + 1) % files.size
        val source = decoded[i] ?: BitmapFactory.decodeFile(files[i].path)?.also { decoded[i] = it }
        if (source == null) {
            Log.w(TAG, "cannot decode ${files[i]}")
            return
        }
        val frame = render(source)
        useCases.toList().forEach { it.onFrame(frame) }
    }

    /** A new bitmap of [source]'s size: its centre 1/zoom, with the exposure gain applied. */
    private fun render(source: Bitmap): Bitmap {
        val frame = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        val z = zoom
        canvas.scale(z, z, source.width / 2f, source.height / 2f)
        val index = exposureIndex
        paint.colorFilter = if (index == 0) null else {
            val gain = 2.0.pow(index * EXPOSURE_STEP.toDouble()).toFloat()
            ColorMatrixColorFilter(ColorMatrix().apply { setScale(gain, gain, gain, 1f) })
        }
        canvas.drawBitmap(source, 0f, 0f, paint)
        return frame
    }

    private data class Zoom(override val zoomRatio: Float) : ZoomState {
        override val minZoomRatio get() = MIN_ZOOM
        override val maxZoomRatio get() = MAX_ZOOM
    }

    companion object {
        private const val TAG = "FrameCamera"
        private const val MIN_ZOOM = 1f
        private const val MAX_ZOOM = 4f
        private val EXPOSURE_RANGE = Range(-12, 12)
        private val EXPOSURE_STEP = Rational(1, 6)
        private val IMAGE_TYPES = setOf("png", "jpg", "jpeg")

        /** The files named by fabelblick.frames, in play order. */
        private fun frameFiles(): List<File> {
            val setting = System.getProperty("fabelblick.frames")?.takeIf { it.isNotBlank() } ?: return emptyList()
            val folder = File(setting)
            if (folder.isDirectory) {
                return folder.listFiles().orEmpty()
                    .filter { it.isFile && it.extension.lowercase() in IMAGE_TYPES }
                    .sortedBy { it.name }
            }
            return setting.split(File.pathSeparator).filter { it.isNotBlank() }.map(::File)
        }
    }
}
