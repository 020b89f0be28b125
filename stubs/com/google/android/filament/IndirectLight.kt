/* Stand-in for Filament (com.google.android.filament), not the real renderer: the indirect light
 * only keeps its settings. */
package com.google.android.filament

/** Image-based ambient light given as spherical harmonics. */
class IndirectLight internal constructor(
    internal val bands: Int,
    internal val irradiance: FloatArray,
    internal val intensity: Float,
) {
    class Builder {
        private var bands = 0
        private var sh = FloatArray(0)
        private var intensity = 30_000f

        fun irradiance(bands: Int, sh: FloatArray) = apply {
            this.bands = bands
            this.sh = sh.copyOf()
        }

        fun intensity(envIntensity: Float) = apply { intensity = envIntensity }

        fun build(engine: Engine) = IndirectLight(bands, sh, intensity)
    }
}
