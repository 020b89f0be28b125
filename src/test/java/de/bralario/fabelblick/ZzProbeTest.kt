package de.bralario.fabelblick

import android.app.Activity
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h480dp-mdpi")
class ZzProbeTest {
    @Test
    fun probe() {
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = CreatureView(activity)
        activity.setContentView(view)
        val f = CreatureView::class.java.getDeclaredField("time").apply { isAccessible = true }
        val t0 = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        println("PROBE size ${view.width}x${view.height} time after 1s: ${f.get(view)} real ${(System.nanoTime()-t0)/1e6} ms")
    }
}
