/* Stand-in for gltfio (com.google.android.filament.gltfio), not the real loader: matrix and
 * quaternion helpers for node transforms and animation. */
package com.google.android.filament.gltfio

import kotlin.math.acos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/** Translation, rotation (quaternion x, y, z, w) and scale ⇄ column-major 4×4 matrices. */
internal object Trs {
    /** The node's local transform: its matrix, or its translation × rotation × scale. */
    fun nodeMatrix(node: JSONObject): FloatArray {
        node.floats("matrix")?.let {
            require(it.size == 16) { "matrix with ${it.size} values" }
            return it
        }
        val t = node.floats("translation") ?: floatArrayOf(0f, 0f, 0f)
        val r = node.floats("rotation") ?: floatArrayOf(0f, 0f, 0f, 1f)
        val s = node.floats("scale") ?: floatArrayOf(1f, 1f, 1f)
        require(t.size == 3 && r.size == 4 && s.size == 3) { "bad TRS" }
        return FloatArray(16).also { compose(t, r, s, it) }
    }

    fun compose(t: FloatArray, q: FloatArray, s: FloatArray, out: FloatArray) {
        val (x, y, z, w) = q
        out[0] = (1 - 2 * (y * y + z * z)) * s[0]
        out[1] = 2 * (x * y + z * w) * s[0]
        out[2] = 2 * (x * z - y * w) * s[0]
        out[3] = 0f
        out[4] = 2 * (x * y - z * w) * s[1]
        out[5] = (1 - 2 * (x * x + z * z)) * s[1]
        out[6] = 2 * (y * z + x * w) * s[1]
        out[7] = 0f
        out[8] = 2 * (x * z + y * w) * s[2]
        out[9] = 2 * (y * z - x * w) * s[2]
        out[10] = (1 - 2 * (x * x + y * y)) * s[2]
        out[11] = 0f
        out[12] = t[0]
        out[13] = t[1]
        out[14] = t[2]
        out[15] = 1f
    }

    /** Splits an affine matrix without shear into [t], [q] and [s]. */
    fun decompose(m: FloatArray, t: FloatArray, q: FloatArray, s: FloatArray) {
        for (i in 0 until 3) t[i] = m[12 + i]
        for (c in 0 until 3) {
            val x = m[c * 4]
            val y = m[c * 4 + 1]
            val z = m[c * 4 + 2]
            s[c] = sqrt(x * x + y * y + z * z)
        }
        val det = m[0] * (m[5] * m[10] - m[9] * m[6]) - m[4] * (m[1] * m[10] - m[9] * m[2]) +
            m[8] * (m[1] * m[6] - m[5] * m[2])
        if (det < 0) s[0] = -s[0]
        // r(row, col) of the pure rotation
        fun r(row: Int, col: Int) = m[col * 4 + row] / (if (s[col] != 0f) s[col] else 1f)
        val trace = r(0, 0) + r(1, 1) + r(2, 2)
        // Takes the branch of the largest of w, x, y, z, so k (four times it) stays away from 0.
        when {
            trace > 0 -> {
                val k = sqrt(trace + 1) * 2
                q[0] = (r(2, 1) - r(1, 2)) / k
                q[1] = (r(0, 2) - r(2, 0)) / k
                q[2] = (r(1, 0) - r(0, 1)) / k
                q[3] = k / 4
            }
            r(0, 0) > r(1, 1) && r(0, 0) > r(2, 2) -> {
                val k = sqrt(1 + r(0, 0) - r(1, 1) - r(2, 2)) * 2
                q[0] = k / 4
                q[1] = (r(0, 1) + r(1, 0)) / k
                q[2] = (r(0, 2) + r(2, 0)) / k
                q[3] = (r(2, 1) - r(1, 2)) / k
            }
            r(1, 1) > r(2, 2) -> {
                val k = sqrt(1 + r(1, 1) - r(0, 0) - r(2, 2)) * 2
                q[0] = (r(0, 1) + r(1, 0)) / k
                q[1] = k / 4
                q[2] = (r(1, 2) + r(2, 1)) / k
                q[3] = (r(0, 2) - r(2, 0)) / k
            }
            else -> {
                val k = sqrt(1 + r(2, 2) - r(0, 0) - r(1, 1)) * 2
                q[0] = (r(0, 2) + r(2, 0)) / k
                q[1] = (r(1, 2) + r(2, 1)) / k
                q[2] = k / 4
                q[3] = (r(1, 0) - r(0, 1)) / k
            }
        }
        normalize(q)
    }

    /** Spherical interpolation from [a] (f = 0) to [b] (f = 1) along the shorter arc. */
    fun slerp(a: FloatArray, b: FloatArray, f: Float, out: FloatArray) {
        var dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3]
        val sign = if (dot < 0) -1f else 1f
        dot *= sign
        var wa = 1 - f
        var wb = f * sign
        if (dot < 0.9995f) {
            val theta = acos(dot)
            val sinTheta = sin(theta)
            wa = sin((1 - f) * theta) / sinTheta
            wb = sin(f * theta) / sinTheta * sign
        }
        for (i in 0 until 4) out[i] = wa * a[i] + wb * b[i]
        normalize(out)
    }

    fun normalize(q: FloatArray) {
        val len = sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3])
        if (len > 0f && len.isFinite()) for (i in 0 until 4) q[i] /= len
        else { q[0] = 0f; q[1] = 0f; q[2] = 0f; q[3] = 1f }
    }
}
