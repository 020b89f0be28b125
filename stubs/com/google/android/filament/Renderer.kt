/* Stand-in for Filament (com.google.android.filament), not the real renderer: frames are accepted
 * and nothing is drawn. */
package com.google.android.filament

/** Renders views into a swap chain; here every frame is accepted and draws nothing. */
class Renderer internal constructor() {
    class ClearOptions {
        var clear = false
        var clearColor = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
    }

    var clearOptions = ClearOptions()
    private var inFrame = false

    /** Never skips a frame. */
    fun beginFrame(swapChain: SwapChain, frameTimeNanos: Long): Boolean {
        inFrame = true
        return true
    }

    fun render(view: View) {
        check(inFrame) { "render() outside beginFrame()/endFrame()" }
    }

    fun endFrame() {
        inFrame = false
    }
}
