/* Stand-in for Filament (com.google.android.filament), not the real renderer: transform
 * components are kept in plain arrays. */
package com.google.android.filament

/**
 * Keeps each entity's local 4×4 transform (column-major) and its parent. An instance is an index
 * into that list; 0 means "no component", and calls with it do nothing.
 */
class TransformManager internal constructor() {
    private class Node(val local: FloatArray, val parent: Int)

    private val instances = HashMap<Int, Int>()
    private val nodes = arrayListOf<Node?>(null)

    fun getInstance(entity: Int): Int = instances[entity] ?: 0

    /** Adds a component under [parent] (an instance, 0 for none) and returns its instance. */
    internal fun create(entity: Int, parent: Int, localTransform: FloatArray): Int {
        nodes.add(Node(localTransform.copyOf(16), parent))
        return (nodes.size - 1).also { instances[entity] = it }
    }

    internal fun destroy(entity: Int) {
        instances.remove(entity)?.let { nodes[it] = null }
    }

    fun setTransform(instance: Int, localTransform: FloatArray) {
        localTransform.copyInto(node(instance)?.local ?: return, 0, 0, 16)
    }

    fun getTransform(instance: Int, outLocalTransform: FloatArray?): FloatArray {
        val out = outLocalTransform ?: FloatArray(16)
        node(instance)?.local?.copyInto(out) ?: identity(out)
        return out
    }

    /** The local transform multiplied by those of all parents, the root's leftmost. */
    fun getWorldTransform(instance: Int, outWorldTransform: FloatArray?): FloatArray {
        val out = outWorldTransform ?: FloatArray(16)
        identity(out)
        var current = node(instance)
        val tmp = FloatArray(16)
        while (current != null) {
            multiply(current.local, out, tmp)
            tmp.copyInto(out)
            current = node(current.parent)
        }
        return out
    }

    private fun node(instance: Int): Node? = nodes.getOrNull(instance)

    private fun identity(m: FloatArray) {
        m.fill(0f, 0, 16)
        for (i in 0 until 4) m[i * 5] = 1f
    }

    /** out = a × b for column-major 4×4 matrices. */
    private fun multiply(a: FloatArray, b: FloatArray, out: FloatArray) {
        for (col in 0 until 4) for (row in 0 until 4) {
            var sum = 0f
            for (k in 0 until 4) sum += a[k * 4 + row] * b[col * 4 + k]
            out[col * 4 + row] = sum
        }
    }
}
