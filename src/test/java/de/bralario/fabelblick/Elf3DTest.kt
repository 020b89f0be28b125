/*
 * Checks that Elf3D, given assets without its model file, leaves LOADING and ends in FAILED with a
 * readable message.
 */
package de.bralario.fabelblick

import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Looper
import android.view.TextureView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Elf3DTest {
    @Test
    fun aMissingModelEndsInFailedWithItsMessage() {
        val app = RuntimeEnvironment.getApplication()
        // Assets without elfe.glb: the system's own.
        val noModel = object : ContextWrapper(app) {
            // System assets replace the app's, so elfe.glb cannot be found.
            override fun getAssets() = Resources.getSystem().assets
        }
        val elf = Elf3D(noModel, TextureView(app))
        // Up to 200 rounds, each a 10 ms sleep plus running queued main-looper tasks, give about 2
        // s for a state change that arrives through the main looper. Rounds after the state leaves
        // LOADING do nothing.
        repeat(200) {
            if (elf.state == Elf3D.State.LOADING) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertEquals(Elf3D.State.FAILED, elf.state)
        assertEquals("Modell elfe.glb fehlt", elf.error)
        elf.destroy()
    }
}
