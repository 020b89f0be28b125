/* Stand-in for gltfio (com.google.android.filament.gltfio), not the real loader: animations sample
 * the glTF keyframes and set the local transforms of their target nodes; there is no skinning. */
package com.google.android.filament.gltfio

import com.google.android.filament.TransformManager

/** Plays the asset's glTF animations onto the node transforms in the engine's TransformManager. */
class Animator internal constructor(
    private val transforms: TransformManager,
    private val animations: List<Animation>,
) {
    /** Keyframes of one sampler; [times] and [values] stay null until the resources are loaded. */
    internal class Sampler(val input: Int, val output: Int, val interpolation: String) {
        var times: FloatArray? = null
        var values: FloatArray? = null
    }

    /** Moves [path] ("translation", "rotation" or "scale") of the node [entity]. */
    internal class Channel(val sampler: Sampler, val entity: Int, val path: String)

    internal class Animation(val name: String, val duration: Float, val channels: List<Channel>)

    private val matrix = FloatArray(16)
    private val t = FloatArray(3)
    private val q = FloatArray(4)
    private val s = FloatArray(3)
    private val value = FloatArray(4)
    private val from = FloatArray(4)
    private val to = FloatArray(4)

    val animationCount: Int get() = animations.size

    /** The glTF name, empty for an unnamed animation. */
    fun getAnimationName(animationIndex: Int): String = animations[animationIndex].name

    /** Seconds: the largest keyframe time of the animation's samplers. */
    fun getAnimationDuration(animationIndex: Int): Float = animations[animationIndex].duration

    /** Sets the animated nodes to their keyframes at [time] seconds (clamped to the keyframes). */
    fun applyAnimation(animationIndex: Int, time: Float) = apply(animationIndex, time, 0f)

    /**
     * Like applyAnimation, but keeps the share [alpha] of each node's current transform: alpha 0
     * gives the animation alone, alpha 1 leaves the current transform.
     */
    fun applyCrossFade(animationIndex: Int, time: Float, alpha: Float) =
        apply(animationIndex, time, alpha.coerceIn(0f, 1f))

    /** Skinning happens on the GPU in Filament; the stand-in has no GPU, so nothing to update. */
    fun updateBoneMatrices() {}

    private fun apply(index: Int, time: Float, alpha: Float) {
        val animation = animations.getOrNull(index) ?: return
        for (channel in animation.channels) {
            val instance = transforms.getInstance(channel.entity)
            val comps = when (channel.path) {
                "translation", "scale" -> 3
                "rotation" -> 4
                else -> continue // morph weights: no meshes to morph
            }
            if (instance == 0 || !sample(channel.sampler, time, comps, channel.path == "rotation")) continue
            Trs.decompose(transforms.getTransform(instance, matrix), t, q, s)
            when (channel.path) {
                "rotation" -> Trs.slerp(value, q, alpha, q)
                "translation" -> for (i in 0 until 3) t[i] = value[i] + (t[i] - value[i]) * alpha
                else -> for (i in 0 until 3) s[i] = value[i] + (s[i] - value[i]) * alpha
            }
            Trs.compose(t, q, s, matrix)
            transforms.setTransform(instance, matrix)
        }
    }

    /** Writes the sampler's value at [time] into [value]; false without keyframe data. */
    private fun sample(sampler: Sampler, time: Float, comps: Int, rotation: Boolean): Boolean {
        val times = sampler.times ?: return false
        val values = sampler.values ?: return false
        val cubic = sampler.interpolation == "CUBICSPLINE"
        // CUBICSPLINE stores in-tangent, value and out-tangent for each keyframe.
        val perKey = if (cubic) 3 * comps else comps
        val keys = minOf(times.size, values.size / perKey)
        if (keys == 0) return false
        fun at(key: Int, part: Int, c: Int) = values[key * perKey + (if (cubic) part * comps else 0) + c]
        var k = 0
        while (k + 1 < keys && times[k + 1] <= time) k++
        if (k + 1 >= keys || time <= times[0]) {
            val key = if (time <= times[0]) 0 else keys - 1
            for (c in 0 until comps) value[c] = at(key, 1, c)
        } else {
            val dt = times[k + 1] - times[k]
            val f = if (dt > 0) (time - times[k]) / dt else 0f
            when (sampler.interpolation) {
                "STEP" -> for (c in 0 until comps) value[c] = at(k, 1, c)
                "CUBICSPLINE" -> {
                    val f2 = f * f
                    val f3 = f2 * f
                    for (c in 0 until comps) value[c] = (2 * f3 - 3 * f2 + 1) * at(k, 1, c) +
                        (f3 - 2 * f2 + f) * dt * at(k, 2, c) +
                        (-2 * f3 + 3 * f2) * at(k + 1, 1, c) + (f3 - f2) * dt * at(k + 1, 0, c)
                }
                else -> if (rotation) {
                    for (c in 0 until 4) {
                        from[c] = at(k, 1, c)
                        to[c] = at(k + 1, 1, c)
                    }
                    Trs.slerp(from, to, f, value)
                } else {
                    for (c in 0 until comps) value[c] = at(k, 1, c) + (at(k + 1, 1, c) - at(k, 1, c)) * f
                }
            }
        }
        if (rotation) Trs.normalize(value)
        return true
    }
}
