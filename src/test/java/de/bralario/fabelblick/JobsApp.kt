/*
 * Helper of JobsTest: starts the real MainActivity under Robolectric as the Launcher does (the
 * Choreographer paused first, else CreatureView's endless frame loop hangs Robolectric), answers
 * the camera permission, and plays the user: taps, long presses and slider drags go in as touch
 * events through the activity's window. App time runs in small steps with a short real pause each,
 * so the analysis and detector threads keep up. frame() writes a small camera frame: a light sky,
 * a mid-brown branch and a dark "bird" ellipse.
 */
package de.bralario.fabelblick

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** Starts MainActivity (the Choreographer paused first, else CreatureView's endless frame loop
 *  hangs Robolectric) and answers its camera permission as the user would. */
internal fun startMainActivity(grant: Boolean): ActivityController<MainActivity> {
    ShadowChoreographer.setPaused(true)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    shadowOf(activity).lastRequestedPermission?.let { request ->
        if (grant) shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }
    return controller
}

internal class JobsApp(frames: List<File>, grant: Boolean) {
    val app = RuntimeEnvironment.getApplication()!!
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /** Whether the app asked for the camera permission. */
    val askedForCamera: Boolean
    private val looper = shadowOf(Looper.getMainLooper())

    init {
        System.setProperty("fabelblick.frames", frames.joinToString(File.pathSeparator) { it.path })
        controller = startMainActivity(grant)
        askedForCamera = shadowOf(activity).lastRequestedPermission?.requestedPermissions
            ?.contains(Manifest.permission.CAMERA) == true
        run(60) // the first layout
    }

    /** Runs up to [ms] of app time; stops early, giving true, once [until] holds. While waiting
     *  for [until], app time runs as fast as real time, so background threads keep up. */
    fun run(ms: Long, until: (() -> Boolean)? = null): Boolean {
        var t = 0L
        while (t < ms) {
            looper.idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(if (until == null) PAUSE_MS else STEP_MS)
            t += STEP_MS
            if (until?.invoke() == true) return true
        }
        return false
    }

    fun <V : View> view(id: Int): V = activity.findViewById(id)!!
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun str(id: Int, vararg args: Any): String = activity.getString(id, *args)
    fun status(mode: Int) = str(R.string.status_format, str(mode))
    /** Runs until the status line shows a perched bird. */
    fun untilPerched() = run(2000) { text(R.id.statusText) == status(R.string.mode_perched) }

    /** What [view] draws; the window's root view shows the whole screen with the layers' paints. */
    fun draw(view: View = activity.window.decorView): Bitmap =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /** A touch event at the point ([fx], [fy]) of [view] (fractions of its size), sent through the window. */
    private fun touch(view: View, fx: Float, fy: Float, action: Int, down: Long) {
        // The view's box on the screen, also when it is turned (the expand button turns by 180°).
        val box = Rect().also { view.getGlobalVisibleRect(it) }
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
            box.left + fx * box.width(), box.top + fy * box.height(), 0)
        activity.dispatchTouchEvent(event)
        event.recycle()
    }

    fun tap(view: View, fx: Float = 0.5f, fy: Float = 0.5f) {
        // A view just shown is placed by the next frame's layout; the tap aims at it after that.
        run(40)
        val down = SystemClock.uptimeMillis()
        touch(view, fx, fy, MotionEvent.ACTION_DOWN, down)
        run(40)
        touch(view, fx, fy, MotionEvent.ACTION_UP, down)
        run(40)
    }

    fun longPress(view: View) {
        val down = SystemClock.uptimeMillis()
        touch(view, 0.5f, 0.5f, MotionEvent.ACTION_DOWN, down)
        run(800)
        touch(view, 0.5f, 0.5f, MotionEvent.ACTION_UP, down)
        run(40)
    }

    /** Drags [bar]'s thumb to [fraction] of its track. */
    fun slide(bar: SeekBar, fraction: Float) {
        run(40)
        val track = bar.width - bar.paddingLeft - bar.paddingRight
        tap(bar, (bar.paddingLeft + fraction * track) / bar.width)
    }

    /** An exception that nothing catches, on a thread of its own: the app's crash handler gets it. */
    fun crash(message: String) = thread { throw IllegalStateException(message) }.join()

    fun close() {
        if (activity.lifecycle.currentState != Lifecycle.State.DESTROYED) controller.pause().stop().destroy()
    }

    companion object {
        const val STEP_MS = 20L
        const val PAUSE_MS = 4L
        const val W = 96
        const val H = 128
        const val BRANCH_TOP = 80
        val SKY = Color.rgb(150, 170, 200)
        val BRANCH = Color.rgb(170, 140, 105)
        val BIRD = Color.rgb(40, 35, 30)

        /** A PNG frame of W × H: sky, a branch from row BRANCH_TOP, a bird (radii 10 × 12) at ([bx], [by]), if any. */
        fun frame(folder: File, name: String, bx: Int?, by: Int = BRANCH_TOP - 12): File {
            val pixels = IntArray(W * H) { i ->
                val x = i % W
                val y = i / W
                val dx = (x - (bx ?: -99)) / 10f
                val dy = (y - by) / 12f
                when {
                    dx * dx + dy * dy <= 1f -> BIRD
                    y in BRANCH_TOP until BRANCH_TOP + 12 -> BRANCH
                    else -> SKY
                }
            }
            val file = File(folder, name)
            val bitmap = Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return file
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> field(owner: Any, name: String): T =
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T
    }
}
