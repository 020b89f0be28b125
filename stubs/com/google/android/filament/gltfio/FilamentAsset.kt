/* Stand-in for gltfio (com.google.android.filament.gltfio), not the real loader: an asset is the
 * glTF's node tree as entities with transform components, plus names, skins and animations. */
package com.google.android.filament.gltfio

import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.MaterialInstance
import kotlin.math.max
import kotlin.math.min

/**
 * One entity per glTF node under an extra [root] entity, which carries the whole asset. Nodes with
 * a mesh are renderables with one primitive per glTF primitive. A malformed glTF throws while
 * reading the JSON, before any entity exists.
 */
class FilamentAsset internal constructor(engine: Engine, entityManager: EntityManager, glb: Glb) {
    val root: Int
    /** The nodes' entities in glTF node order, without [root]. */
    val entities: IntArray
    val renderableEntities: IntArray
    /** Bounds of all POSITION accessors (min/max), moved by their nodes' rest transforms. */
    val boundingBox: Box
    val instance: FilamentInstance

    private val names = HashMap<Int, String>()
    private var source: Glb? = glb
    private val samplers = ArrayList<Animator.Sampler>()
    private var loaded = false

    init {
        // Everything is read from the JSON first.
        val json = glb.json
        val node = json.objects("nodes")
        val count = node.size
        val locals = node.map(Trs::nodeMatrix)
        val children = node.map { it.ints("children") }
        val parent = IntArray(count) { -1 }
        children.forEachIndexed { i, list ->
            for (child in list) {
                require(child in 0 until count && child != i && parent[child] < 0) { "bad child $child" }
                parent[child] = i
            }
        }
        // Parents before children; nodes in a cycle have no parentless ancestor and stay out.
        val order = ArrayList<Int>(count)
        fun visit(i: Int) {
            order.add(i)
            children[i].forEach(::visit)
        }
        (0 until count).filter { parent[it] < 0 }.forEach(::visit)
        require(order.size == count) { "node hierarchy has a cycle" }

        val meshes = json.objects("meshes").map { it.objects("primitives") }
        val materials = json.array("materials")
        val accessors = json.array("accessors")
        val meshOf = IntArray(count) { node[it].optInt("mesh", -1) }
        meshOf.forEach { require(it < meshes.size) { "mesh $it missing" } }
        val materialNames = meshes.map { primitives ->
            primitives.map { p ->
                val index = p.optInt("material", -1)
                val material = if (index >= 0) materials.getJSONObject(index) else null
                MaterialInstance(material?.takeIf { it.has("name") }?.getString("name"))
            }
        }
        val positionBounds = meshes.map { primitives ->
            primitives.mapNotNull { p ->
                val a = p.getJSONObject("attributes").optInt("POSITION", -1)
                val accessor = if (a >= 0) accessors.getJSONObject(a) else null
                val lo = accessor?.floats("min")
                val hi = accessor?.floats("max")
                if (lo != null && hi != null && lo.size == 3 && hi.size == 3) lo + hi else null
            }
        }
        val skinJoints = json.objects("skins").map { skin ->
            skin.ints("joints").onEach { require(it in 0 until count) { "joint $it missing" } }
        }
        val animationsJson = json.objects("animations")
        val animSamplers = animationsJson.map { animation ->
            animation.objects("samplers").map {
                val interpolation = it.optString("interpolation", "LINEAR")
                Animator.Sampler(it.getInt("input"), it.getInt("output"), interpolation)
            }
        }
        // The duration is the largest "max" of the samplers' input (time) accessors.
        val durations = animSamplers.map { list ->
            list.maxOfOrNull { accessors.getJSONObject(it.input).floats("max")?.firstOrNull() ?: 0f } ?: 0f
        }
        // (sampler, node, path) of each channel; channels without a node or sampler are dropped.
        val channelSpecs = animationsJson.mapIndexed { a, animation ->
            animation.objects("channels").mapNotNull { channel ->
                val target = channel.getJSONObject("target")
                val sampler = animSamplers[a].getOrNull(channel.getInt("sampler"))
                val n = target.optInt("node", -1)
                if (sampler == null || n !in 0 until count) null
                else Triple(sampler, n, target.getString("path"))
            }
        }

        // Then the entities and their components.
        val transforms = engine.transformManager
        entities = IntArray(count) { entityManager.create() }
        root = entityManager.create()
        val rootInstance = transforms.create(root, 0, IDENTITY)
        for (i in order) {
            val parentInstance =
                if (parent[i] < 0) rootInstance else transforms.getInstance(entities[parent[i]])
            transforms.create(entities[i], parentInstance, locals[i])
            if (node[i].has("name")) names[entities[i]] = node[i].getString("name")
        }
        val renderables = (0 until count).filter { meshOf[it] >= 0 }
        renderables.forEach { engine.renderableManager.create(entities[it], materialNames[meshOf[it]]) }
        renderableEntities = IntArray(renderables.size) { entities[renderables[it]] }
        boundingBox = bounds(renderables.flatMap { i ->
            val world = transforms.getWorldTransform(transforms.getInstance(entities[i]), null)
            positionBounds[meshOf[i]].map { transformBox(world, it) }
        })

        val animations = animationsJson.mapIndexed { a, animation ->
            samplers.addAll(animSamplers[a])
            val channels = channelSpecs[a].map { (sampler, n, path) ->
                Animator.Channel(sampler, entities[n], path)
            }
            Animator.Animation(animation.optString("name", ""), durations[a], channels)
        }
        instance = FilamentInstance(
            skinJoints.map { joints -> IntArray(joints.size) { entities[joints[it]] } },
            Animator(transforms, animations),
        )
    }

    /** The glTF node's name, null for an unnamed node or an entity of another asset. */
    fun getName(entity: Int): String? = names[entity]

    /** Drops the JSON and the binary chunk; the keyframes already read stay. */
    fun releaseSourceData() {
        source = null
    }

    /** Reads the keyframes from the buffers; false when they cannot be read. */
    internal fun loadResources(): Boolean {
        if (loaded) return true
        val glb = source ?: return false
        return try {
            for (sampler in samplers) {
                sampler.times = glb.floats(sampler.input)
                sampler.values = glb.floats(sampler.output)
            }
            loaded = true
            true
        } catch (e: Exception) {
            false
        }
    }

    internal fun destroy(engine: Engine, entityManager: EntityManager) {
        for (entity in entities + root) {
            engine.destroyEntity(entity)
            entityManager.destroy(entity)
        }
    }

    private companion object {
        val IDENTITY = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)

        /** The min/max box ([minX, minY, minZ, maxX, maxY, maxZ]) around the moved corners. */
        fun transformBox(m: FloatArray, box: FloatArray): FloatArray {
            val out = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
            for (corner in 0 until 8) {
                val p = FloatArray(3) { box[if (corner shr it and 1 == 0) it else it + 3] }
                for (r in 0 until 3) {
                    val v = m[r] * p[0] + m[4 + r] * p[1] + m[8 + r] * p[2] + m[12 + r]
                    out[r] = min(out[r], v)
                    out[r + 3] = max(out[r + 3], v)
                }
            }
            return out
        }

        fun bounds(boxes: List<FloatArray>): Box {
            if (boxes.isEmpty()) return Box()
            val lo = FloatArray(3) { c -> boxes.minOf { it[c] } }
            val hi = FloatArray(3) { c -> boxes.maxOf { it[c + 3] } }
            return Box((lo[0] + hi[0]) / 2, (lo[1] + hi[1]) / 2, (lo[2] + hi[2]) / 2,
                (hi[0] - lo[0]) / 2, (hi[1] - lo[1]) / 2, (hi[2] - lo[2]) / 2)
        }
    }
}
