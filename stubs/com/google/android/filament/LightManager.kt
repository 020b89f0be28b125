/* Stand-in for Filament (com.google.android.filament), not the real renderer: lights are configured
 * and not kept. */
package com.google.android.filament

/** Light components; the stand-in lights nothing. */
class LightManager private constructor() {
    enum class Type { SUN, DIRECTIONAL, POINT, FOCUSED_SPOT, SPOT }

    /** Takes the light's settings; build ignores them. */
    class Builder(private val type: Type) {
        private val color = floatArrayOf(1f, 1f, 1f)
        private val direction = floatArrayOf(0f, -1f, 0f)
        private var intensity = 100_000f
        private var castShadows = false

        fun color(r: Float, g: Float, b: Float) = apply { floatArrayOf(r, g, b).copyInto(color) }
        fun intensity(intensity: Float) = apply { this.intensity = intensity }
        fun direction(x: Float, y: Float, z: Float) = apply { floatArrayOf(x, y, z).copyInto(direction) }
        fun castShadows(enable: Boolean) = apply { castShadows = enable }

        fun build(engine: Engine, entity: Int) {}
    }
}
