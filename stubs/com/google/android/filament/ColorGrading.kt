/* Stand-in for Filament (com.google.android.filament), not the real renderer: the color grading
 * only keeps its tone mapper. */
package com.google.android.filament

/** Post-processing colour settings of a view. */
class ColorGrading internal constructor(internal val toneMapper: ToneMapper) {
    class Builder {
        private var toneMapper: ToneMapper = ToneMapper.Agx()

        fun toneMapper(toneMapper: ToneMapper) = apply { this.toneMapper = toneMapper }

        fun build(engine: Engine) = ColorGrading(toneMapper)
    }
}
