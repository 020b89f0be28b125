/* Stand-in for gltfio (com.google.android.filament.gltfio), not the real loader: reading of the glb
 * container and of accessor data. */
package com.google.android.filament.gltfio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/** A glb's JSON chunk and its optional BIN chunk. */
internal class Glb(val json: JSONObject, private val bin: ByteBuffer?) {
    private val dataUris = HashMap<Int, ByteBuffer>()

    /** Number of components of the accessor's elements (3 for VEC3, 16 for MAT4). */
    fun components(accessor: Int): Int {
        val type = json.getJSONArray("accessors").getJSONObject(accessor).getString("type")
        return COMPONENTS[type] ?: throw IllegalArgumentException("accessor type $type")
    }

    /** The accessor's elements as floats; normalized integers map to 0..1 or −1..1. */
    fun floats(accessor: Int): FloatArray {
        val a = json.getJSONArray("accessors").getJSONObject(accessor)
        val comps = components(accessor)
        val out = FloatArray(a.getInt("count") * comps)
        if (!a.has("bufferView")) return out
        val view = json.getJSONArray("bufferViews").getJSONObject(a.getInt("bufferView"))
        val data = buffer(view.getInt("buffer"))
        val type = a.getInt("componentType")
        val size = when (type) {
            BYTE, UNSIGNED_BYTE -> 1
            SHORT, UNSIGNED_SHORT -> 2
            UNSIGNED_INT, FLOAT -> 4
            else -> throw IllegalArgumentException("componentType $type")
        }
        val stride = view.optInt("byteStride", 0).takeIf { it > 0 } ?: (size * comps)
        val start = view.optInt("byteOffset", 0) + a.optInt("byteOffset", 0)
        val normalized = a.optBoolean("normalized", false)
        for (i in 0 until out.size / comps) for (c in 0 until comps) {
            val at = start + i * stride + c * size
            out[i * comps + c] = when (type) {
                FLOAT -> data.getFloat(at)
                BYTE -> data.get(at).toFloat().let { if (normalized) max(it / 127f, -1f) else it }
                UNSIGNED_BYTE -> (data.get(at).toInt() and 0xFF).toFloat()
                    .let { if (normalized) it / 255f else it }
                SHORT -> data.getShort(at).toFloat().let { if (normalized) max(it / 32767f, -1f) else it }
                UNSIGNED_SHORT -> (data.getShort(at).toInt() and 0xFFFF).toFloat()
                    .let { if (normalized) it / 65535f else it }
                else -> (data.getInt(at).toLong() and 0xFFFFFFFFL).toFloat()
            }
        }
        return out
    }

    /** Buffer 0 without a uri is the BIN chunk; data: uris are decoded; files cannot be read. */
    private fun buffer(index: Int): ByteBuffer {
        val uri = json.getJSONArray("buffers").getJSONObject(index).optString("uri", "")
        return when {
            uri.isEmpty() && index == 0 -> bin ?: throw IllegalStateException("glb has no BIN chunk")
            uri.startsWith("data:") -> dataUris.getOrPut(index) {
                val bytes = Base64.getDecoder().decode(uri.substringAfter(","))
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            }
            else -> throw IllegalStateException("buffer $index cannot be loaded: '$uri'")
        }
    }

    companion object {
        private const val MAGIC = 0x46546C67 // "glTF"
        private const val CHUNK_JSON = 0x4E4F534A
        private const val CHUNK_BIN = 0x004E4942
        const val BYTE = 5120
        const val UNSIGNED_BYTE = 5121
        const val SHORT = 5122
        const val UNSIGNED_SHORT = 5123
        const val UNSIGNED_INT = 5125
        const val FLOAT = 5126
        private val COMPONENTS = mapOf(
            "SCALAR" to 1, "VEC2" to 2, "VEC3" to 3, "VEC4" to 4, "MAT2" to 4, "MAT3" to 9, "MAT4" to 16,
        )

        /**
         * Reads the container from the buffer's position to its limit: the 12-byte header (magic,
         * version 2, length), the JSON chunk first, then an optional BIN chunk. Null if it is none.
         */
        fun read(source: ByteBuffer): Glb? = try {
            val b = source.slice().order(ByteOrder.LITTLE_ENDIAN)
            val length = if (b.remaining() >= 20) b.getInt(8) else 0
            if (length < 20 || length > b.remaining() || b.getInt(0) != MAGIC || b.getInt(4) != 2) {
                null
            } else {
                var json: JSONObject? = null
                var bin: ByteBuffer? = null
                var pos = 12
                while (pos + 8 <= length) {
                    val size = b.getInt(pos)
                    val type = b.getInt(pos + 4)
                    require(size >= 0 && pos + 8 + size <= length) { "chunk beyond the end" }
                    val chunk = ByteArray(size)
                    b.position(pos + 8)
                    b.get(chunk)
                    if (pos == 12) {
                        require(type == CHUNK_JSON) { "first chunk is not JSON" }
                        json = JSONObject(String(chunk, Charsets.UTF_8))
                    } else if (type == CHUNK_BIN && bin == null) {
                        bin = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN)
                    }
                    pos += 8 + size
                }
                val version = json?.optJSONObject("asset")?.optString("version", "").orEmpty()
                if (json != null && version.startsWith("2.")) Glb(json, bin) else null
            }
        } catch (e: Exception) {
            null
        }
    }
}

/** The array under [name], empty when the JSON has none. */
internal fun JSONObject.array(name: String): JSONArray = optJSONArray(name) ?: JSONArray()

/** The objects of the array under [name], empty when the JSON has none. */
internal fun JSONObject.objects(name: String): List<JSONObject> =
    array(name).let { a -> List(a.length()) { a.getJSONObject(it) } }

/** The ints of the array under [name], empty when the JSON has none. */
internal fun JSONObject.ints(name: String): IntArray =
    array(name).let { a -> IntArray(a.length()) { a.getInt(it) } }

/** The floats of the array under [name], or null when the JSON has none. */
internal fun JSONObject.floats(name: String): FloatArray? =
    optJSONArray(name)?.let { a -> FloatArray(a.length()) { a.getDouble(it).toFloat() } }
