/*
 * Shows an animated glTF figure in a transparent TextureView with Filament and places it on screen
 * from pixel coordinates. A daemon thread reads the model bytes and posts them to the main thread.
 * The main thread creates the asset and starts loading resources asynchronously. Each frame() call
 * polls the loading while the state is LOADING, then runs finishLoading once and switches to
 * READY. From then on, every frame resets the joints to their rest transforms, blends the
 * animations by the ElfPose weights and applies wing, head and neck layers. It then positions the
 * asset root and renders. The destroyed flag makes a load result that arrives after destroy() do
 * nothing.
 */
package de.bralario.fabelblick

import android.content.Context
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import com.google.android.filament.Camera
import com.google.android.filament.ColorGrading
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Filament
import com.google.android.filament.IndirectLight
import com.google.android.filament.LightManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.ToneMapper
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.UiHelper
import com.google.android.filament.gltfio.Animator
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.Gltfio
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.tan

/**
 * Die 3D-Elfe über Filament: lädt das glTF-Modell, mischt seine acht
 * Animationen und setzt sie jeden Frame ins Bild, wie [ElfPose] es vorgibt.
 */
class Elf3D(
    private val context: Context,
    private val textureView: TextureView,
) {
    // --- öffentliche Diagnose ---
    enum class State { LOADING, READY, FAILED }
    var state: State = State.LOADING
        private set
    /**
     * Needs a swap chain as well, because the surface can be detached while the model is already
     * loaded.
     */
    val isReady: Boolean get() = state == State.READY && swapChain != null
    var fps = 0f
        private set
    var loadProgress = 0f
        private set
    var error: String? = null
        private set

    // --- Filament ---
    private val main = Handler(Looper.getMainLooper())

    /**
     * Property initializers and init blocks run in declaration order, so Filament and gltfio are
     * initialized before Engine.create below.
     */
    init {
        Filament.init()
        Gltfio.init()
    }

    private val engine = Engine.create()
    private val renderer: Renderer = engine.createRenderer()
    private val scene: Scene = engine.createScene()
    private val view: View = engine.createView()
    private val cameraEntity: Int = EntityManager.get().create()
    private val camera: Camera = engine.createCamera(cameraEntity)
    private val uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK)
    /**
     * Null until UiHelper delivers a native window; frame() returns early while it is null.
     */
    private var swapChain: SwapChain? = null
    /**
     * Both stay zero until onResized; frame() returns while viewH is zero, which also keeps the
     * division by viewH in placeRoot away from zero.
     */
    private var viewW = 0
    private var viewH = 0

    private val colorGrading: ColorGrading
    private val sun: Int
    private val indirectLight: IndirectLight
    private val materialProvider: UbershaderProvider
    private val assetLoader: AssetLoader
    private val resourceLoader: ResourceLoader
    private var asset: FilamentAsset? = null
    private var animator: Animator? = null
    private var destroyed = false

    // Animationstabelle: Elf-Index ↔ Animator-Index, Soll-Transformen, Masken.
    private var joints = IntArray(0)
    /**
     * Read once in finishLoading, indexed like joints; every frame starts again from these
     * transforms.
     */
    private var rest = arrayOf<FloatArray>()   // importierte Posen je Knochen
    private var saved = arrayOf<FloatArray>()  // Puffer für Schicht-Rückgriff
    private var wingMask = BooleanArray(0)
    private var headMask = BooleanArray(0)
    private var neckMask = BooleanArray(0)
    /**
     * −1 marks an animation the model lacks; apply and crossFade then do nothing for that slot.
     */
    private val anim = IntArray(ANIMATIONS.size) { -1 }
    /**
     * Each entry is at least 0.001, so the modulo in apply and crossFade never divides by zero.
     */
    private val duration = FloatArray(ANIMATIONS.size)
    /**
     * Only replaced when the measured value in finishLoading exceeds 0.3.
     */
    private var hipHeight = 0.8f // Modell-Meter vom Beckenjoint zum Boden
    private var time = 0f
    private var wingPhase = 0f

    /**
     * Reused in every placeRoot call instead of allocating a matrix per frame.
     */
    private val root = FloatArray(16)

    init {
        // Physical exposure (aperture 16, shutter 1/125 s, ISO 100), against which the lux values
        // of the sun and the indirect light take effect.
        camera.setExposure(16.0f, 1.0f / 125.0f, 100.0f)
        // The camera sits at the origin and looks down −Z, so placeRoot puts the figure at z =
        // −DEPTH in front of it.
        camera.lookAt(
            0.0, 0.0, 0.0,   // Augenpunkt
            0.0, 0.0, -1.0,  // Blickziel
            0.0, 1.0, 0.0,   // Weltrichtung „oben“
        )
        view.scene = scene
        view.camera = camera
        // Transparent rendern: der Hintergrund bleibt überall sichtbar, wo
        // keine Figur steht.
        view.blendMode = View.BlendMode.TRANSLUCENT
        // Clearing to alpha 0 is what leaves the uncovered pixels transparent.
        renderer.clearOptions = Renderer.ClearOptions().apply {
            clear = true
            clearColor = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
        }

        // Kantenglättung per MSAA x4 statt Nachbearbeitung.
        view.antiAliasing = View.AntiAliasing.NONE
        view.setMultiSampleAntiAliasingOptions(View.MultiSampleAntiAliasingOptions().apply {
            enabled = true
            sampleCount = 4
        })

        colorGrading = ColorGrading.Builder().toneMapper(ToneMapper.Agx()).build(engine)
        view.colorGrading = colorGrading

        // Zwei Lichter: gerichtete Sonne ohne Schatten und indirektes Himmelslicht.
        sun = EntityManager.get().create()
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(1.0f, 0.95f, 0.86f).intensity(SUN_LUX)
            .direction(0.45f, -0.75f, -0.5f)
            .castShadows(false)
            .build(engine, sun)
        scene.addEntity(sun)
        indirectLight = IndirectLight.Builder()
            .irradiance(3, AMBIENT_SH).intensity(AMBIENT_LUX).build(engine)
        scene.indirectLight = indirectLight

        materialProvider = UbershaderProvider(engine)
        assetLoader = AssetLoader(engine, materialProvider, EntityManager.get())
        resourceLoader = ResourceLoader(engine, true)

        uiHelper.renderCallback = object : UiHelper.RendererCallback {
            override fun onNativeWindowChanged(surface: Surface) {
                // Any older swap chain is destroyed before one is created for the new surface, so
                // at most one exists.
                swapChain?.let(engine::destroySwapChain)
                swapChain = engine.createSwapChain(surface, uiHelper.swapChainFlags)
            }

            override fun onDetachedFromSurface() {
                // flushAndWait makes sure the engine has finished with the surface before the
                // reference is dropped.
                swapChain?.let { engine.destroySwapChain(it); engine.flushAndWait() }
                swapChain = null
            }

            override fun onResized(width: Int, height: Int) {
                viewW = width
                viewH = height
                view.viewport = Viewport(0, 0, width, height)
                // The aspect ratio comes from the new size; FOV_DEG is the vertical angle that
                // placeRoot also uses.
                camera.setProjection(FOV_DEG, width.toDouble() / height, 0.1, 100.0,
                    Camera.Fov.VERTICAL)
            }
        }
        // A non-opaque helper keeps the alpha channel of the rendered image.
        uiHelper.isOpaque = false
        uiHelper.attachTo(textureView)
        // Stays invisible until frame() sets the alpha of a rendered figure.
        textureView.alpha = 0f

        // Called last, after the engine, lights and loaders exist, because the posted result uses
        // them.
        startLoading()
    }

    private fun startLoading() {
        // Only file reading happens off the main thread; any exception becomes null, which
        // createAsset reports as a missing model.
        thread(isDaemon = true, name = "Elf3D-Laden") {
            val bytes = try {
                context.assets.open(MODEL).use(InputStream::readBytes)
            } catch (e: Exception) {
                null
            }
            // All Filament calls stay on the main thread; the destroyed check drops a result that
            // arrives after destroy().
            main.post {
                if (destroyed) return@post
                try {
                    createAsset(bytes)
                } catch (e: Exception) {
                    fail("Modell nicht ladbar: ${e.message}")
                }
            }
        }
    }

    private fun createAsset(bytes: ByteArray?) {
        if (bytes == null) {
            fail("Modell $MODEL fehlt")
            return
        }
        // Filament reads from a direct buffer; flip then sets the limit to the byte count and the
        // position to 0.
        val buffer = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
        buffer.put(bytes).flip()
        val created = assetLoader.createAsset(buffer)
        if (created == null) {
            fail("Modell $MODEL ist nicht lesbar")
            return
        }
        asset = created
        // The asset stays assigned even on failure, so destroy() still releases it.
        if (!resourceLoader.asyncBeginLoad(created)) fail("Texturen des Modells nicht ladbar")
    }

    /**
     * Runs once per frame while LOADING. When progress reaches 1, finishLoading runs and the state
     * becomes READY; any exception it throws ends in FAILED.
     */
    private fun pollLoading() {
        val created = asset ?: return
        resourceLoader.asyncUpdateLoad()
        loadProgress = resourceLoader.asyncGetLoadProgress()
        if (loadProgress < 1f) return
        try {
            finishLoading(created)
            state = State.READY
        } catch (e: Exception) {
            fail("Modell unvollständig: ${e.message}")
        }
    }

    private fun finishLoading(created: FilamentAsset) {
        // Only called after the resources are fully loaded, when the glTF source buffer is no
        // longer needed.
        created.releaseSourceData()

        val player = created.instance.animator.also { animator = it }
        // Maps by name: a model animation at index 3 named "walk" gives anim[WALK] = 3. Names not
        // in ANIMATIONS are ignored, and for a repeated name the last index wins.
        for (i in 0 until player.animationCount) {
            val slot = ANIMATIONS.indexOf(player.getAnimationName(i))
            if (slot >= 0) {
                anim[slot] = i
                duration[slot] = max(player.getAnimationDuration(i), 0.001f)
            }
        }
        // check throws IllegalStateException, which pollLoading turns into FAILED.
        check(anim[STAND] >= 0) { "Animation '${ANIMATIONS[STAND]}' fehlt" }

        // Knochen-Entities aller Skins + importierte Posen + Masken.
        val tm = engine.transformManager
        // The set drops joints shared by several skins and keeps first-seen order, so one index
        // addresses joints, rest, saved and all masks alike.
        val boneEntities = LinkedHashSet<Int>()
        for (i in 0 until created.instance.skinCount)
            for (joint in created.instance.getJointsAt(i)) boneEntities.add(joint)
        val entities = boneEntities.toIntArray()
        joints = IntArray(entities.size) { tm.getInstance(entities[it]) }
        rest = Array(joints.size) { tm.getTransform(joints[it], FloatArray(16)) }
        saved = Array(joints.size) { FloatArray(16) }
        // Unnamed nodes become empty strings and therefore match no mask.
        val names = Array(entities.size) { created.getName(entities[it]).orEmpty() }
        wingMask = BooleanArray(entities.size) { names[it].startsWith("Fluegel") }
        headMask = BooleanArray(entities.size) { names[it] == "head" }
        neckMask = BooleanArray(entities.size) { names[it] == "neck03" }

        // Transparente Schichten in fester Reihenfolge rendern.
        val renderables = engine.renderableManager
        for (entity in created.renderableEntities) {
            val instance = renderables.getInstance(entity)
            for (prim in 0 until renderables.getPrimitiveCount(instance)) {
                val matName = renderables.getMaterialInstanceAt(instance, prim).name ?: continue
                // mapOf keeps insertion order, so the first matching prefix in BLEND_ORDER
                // decides; primitives without a match keep their default order.
                BLEND_ORDER.entries.firstOrNull { matName.startsWith(it.key) }?.let {
                    renderables.setBlendOrderAt(instance, prim, it.value)
                    renderables.setGlobalBlendOrderEnabledAt(instance, prim, true)
                }
            }
        }

        // Hüfthöhe = Abstand vom Ursprung des ersten Renderables zum tiefsten
        // Punkt der Hülle; zu kleine Werte lassen den Vorgabewert stehen.
        val box = created.boundingBox
        // Element 13 of the column-major world matrix is its y translation.
        var floor = box.center[1] - box.halfExtent[1]
        created.renderableEntities.firstOrNull()?.let { root0 ->
            floor -= tm.getWorldTransform(tm.getInstance(root0), FloatArray(16))[13]
        }
        // Example: a floor of −0.85 gives hipHeight 0.85, while −0.2 keeps the default 0.8.
        if (-floor > 0.3f) hipHeight = -floor

        // Entities join the scene only after setup, so nothing renders half-configured.
        scene.addEntities(created.entities)
        Log.i(TAG, "Modell geladen: ${joints.size} Knochen, Animationen ${anim.toList()}, " +
            "Hüfthöhe $hipHeight")
    }

    fun disable(message: String) = fail(message)

    private var frames = 0
    private var fpsSince = 0L
    var cpuMs = 0f
        private set

    /**
     * Can be called in any state; FAILED makes frame() return at once from then on.
     */
    private fun fail(message: String) {
        Log.w(TAG, message)
        error = message
        state = State.FAILED
        textureView.alpha = 0f
    }

    /**
     * Takes the display frame time in nanoseconds, dt in seconds and the pelvis position in view
     * pixels. When ready, it animates, places the root, renders and updates the CPU and FPS
     * statistics.
     */
    fun frame(
        frameTimeNanos: Long, dt: Float,
        pelvisX: Float, pelvisY: Float, hipPx: Float, seatPx: Float, screenRoll: Float,
        pose: ElfPose, alpha: Float,
    ) {
        if (state == State.LOADING) pollLoading()
        if (state != State.READY) return
        val sc = swapChain ?: return
        textureView.alpha = alpha
        // The alpha is set even when rendering is skipped, so a nearly invisible figure costs no
        // GPU work.
        if (alpha < 0.01f || viewH == 0) return

        val started = System.nanoTime()
        animate(dt, pose)
        placeRoot(pelvisX, pelvisY, hipPx, seatPx, screenRoll, pose)

        // beginFrame returns false when the frame is skipped; only rendered frames are counted.
        if (renderer.beginFrame(sc, frameTimeNanos)) {
            renderer.render(view)
            renderer.endFrame()
            frames++
        }
        // Gleitender Mittelwert der CPU-Zeit; FPS je volle Sekunde.
        cpuMs += ((System.nanoTime() - started) / 1_000_000f - cpuMs) * 0.05f
        // fpsSince 0 marks a fresh start. Example: 55 frames over 1.1 s give 50 fps.
        if (fpsSince == 0L) fpsSince = frameTimeNanos
        val spanNs = frameTimeNanos - fpsSince
        if (spanNs >= 1_000_000_000L) {
            fps = frames * 1_000_000_000f / spanNs
            frames = 0
            fpsSince = frameTimeNanos
        }
    }

    /** Verbirgt die Elfe; das nächste Frame zählt wieder frisch. */
    fun hide() {
        // Resets the counters so the next FPS value does not include the hidden time.
        textureView.alpha = 0f
        fps = 0f
        frames = 0
        fpsSince = 0L
    }

    /**
     * Legt die Bewegungsarten nacheinander auf die Ruhepose: Grundhaltung,
     * Gehen, Sitzen, Fliegen; danach Flügel, Kopf und Hals als Schichten,
     * die nur ihre eigenen Knochen verändern.
     */
    private fun animate(dt: Float, pose: ElfPose) {
        val player = animator ?: return
        val tm = engine.transformManager
        time += dt

        // Animations are applied onto the joints' current transforms, so each frame must start
        // from the rest pose rather than the previous result.
        for (i in joints.indices) tm.setTransform(joints[i], rest[i])
        apply(player, STAND, time)

        // Flight fades out the ground motions. Example: flight 0.25, walk 1, sit 0 gives walk 0.75
        // and fly 0.25.
        val mix = 1f - pose.flight
        // Walking is timed by pose.walkPhase so the steps follow that phase; the other motions run
        // on the accumulated time.
        crossFade(player, WALK, phaseTime(WALK, pose.walkPhase),
            pose.walk * mix * (1f - pose.sit))
        crossFade(player, SIT, time, pose.sit * mix)
        crossFade(player, FLY, time, pose.flight)

        // Flügelschlag im Flug oder beim Flattern.
        val wingAir = max(pose.flight, pose.flutter)
        // The phase only advances in the air; at wingAir 1, 26 rad/s is about 4.1 wing cycles per
        // second.
        wingPhase += FLAP_RATE * dt * wingAir
        // Each layer runs its animations on all joints, but only the joints in its mask keep the
        // result.
        layer(wingMask) {
            apply(player, WINGS_REST, time)
            crossFade(player, WINGS_FLAP, phaseTime(WINGS_FLAP, wingPhase), wingAir)
        }

        // Blick: Animation in der Mitte, Spielwinkel auf 0…1 abgebildet.
        layer(headMask) { apply(player, LOOK_YAW, angleTime(LOOK_YAW, pose.headYaw, LOOK_YAW_MAX)) }
        layer(neckMask) { apply(player, LOOK_PITCH, angleTime(LOOK_PITCH, pose.headPitch, LOOK_PITCH_MAX)) }
        // Called after all layers, so skinning sees the final joint transforms.
        player.updateBoneMatrices()
    }

    /** Führt eine Schicht aus, die nur die Knochen aus [own] verändern darf. */
    private fun layer(own: BooleanArray, block: () -> Unit) {
        val tm = engine.transformManager
        // Snapshots every joint before the block and afterwards restores all joints outside own.
        for (i in joints.indices) tm.getTransform(joints[i], saved[i])
        block()
        for (i in joints.indices) if (!own[i]) tm.setTransform(joints[i], saved[i])
    }

    private fun apply(player: Animator, slot: Int, t: Float) {
        val index = anim[slot]
        if (index >= 0) player.applyAnimation(index, t % duration[slot])
    }

    private fun crossFade(player: Animator, slot: Int, t: Float, weight: Float) {
        val index = anim[slot]
        // Weights below 0.01 are skipped and above 0.99 applied fully. applyCrossFade blends with
        // the current transforms, and 1 − weight gives this animation the share weight.
        if (index < 0 || weight < 0.01f) return
        if (weight > 0.99f) player.applyAnimation(index, t % duration[slot])
        else player.applyCrossFade(index, t % duration[slot], 1f - weight)
    }

    /** Phase (2π je Zyklus) auf die Zeit der Animation abbilden. */
    private fun phaseTime(slot: Int, phase: Float): Float {
        // Example: phase 7π gives 3.5 cycles, fraction 0.5, so half the duration. floor keeps
        // negative phases in range too: −π/2 maps to 0.75.
        val cycles = phase / (2f * Math.PI.toFloat())
        return (cycles - floor(cycles)) * duration[slot]
    }

    /**
     * Blickwinkel auf die Zeit einer bis [max] ausgelenkten
     * Drehanimation (±max → Anfang und Ende, 0 → Mitte).
     */
    private fun angleTime(slot: Int, angle: Float, max: Float): Float =
        ((angle / max).coerceIn(-1f, 1f) * 0.5f + 0.5f) * duration[slot] * 0.999f

    private fun placeRoot(
        pelvisX: Float, pelvisY: Float, hipPx: Float, seatPx: Float,
        screenRoll: Float, pose: ElfPose,
    ) {
        val created = asset ?: return
        // Weltmaß je Pixel in der Tiefe der Figur; der Maßstab folgt der
        // gemessenen Hüfthöhe in Pixeln.
        val worldPerPx = (10.0 * tan(Math.toRadians(FOV_DEG / 2)) / viewH).toFloat()
        // Pixels per model meter. Example: hipPx 300 and hipHeight 0.8 give 375.
        val perMeter = hipPx / hipHeight
        // Beim Sitzen um den Abstand Becken ↔ Sitzfläche entlang der
        // Bildschirmneigung verschieben.
        val drop = pose.sit * (SEAT_DROP * perMeter - seatPx)
        // With screenRoll 0, x stays the same and y is reduced by drop; a tilt rotates this offset
        // with the screen.
        val px = pelvisX + sin(screenRoll) * drop
        val py = pelvisY - cos(screenRoll) * drop
        // Converts pixels to world units around the view centre and flips y, because screen y
        // grows downward.
        val x = (px - viewW / 2f) * worldPerPx
        val y = (viewH / 2f - py) * worldPerPx
        // Model meters to pixels, then pixels to world units, so the hips appear hipPx tall.
        val scale = perMeter * worldPerPx

        // android.opengl.Matrix post-multiplies. Model points are therefore scaled first, then
        // pitched, rolled and yawed, then turned by the screen roll and finally translated.
        Matrix.setIdentityM(root, 0)
        Matrix.translateM(root, 0, x, y, -DEPTH)
        Matrix.rotateM(root, 0, -Math.toDegrees(screenRoll.toDouble()).toFloat(), 0f, 0f, 1f)
        Matrix.rotateM(root, 0, Math.toDegrees(pose.bodyYaw.toDouble()).toFloat(), 0f, 1f, 0f)
        Matrix.rotateM(root, 0, Math.toDegrees(pose.roll.toDouble()).toFloat(), 0f, 0f, 1f)
        Matrix.rotateM(root, 0, Math.toDegrees(pose.pitch.toDouble()).toFloat(), 1f, 0f, 0f)
        Matrix.scaleM(root, 0, scale, scale, scale)

        val tm = engine.transformManager
        // Sets the transform of the asset root, which carries the whole figure.
        tm.setTransform(tm.getInstance(created.root), root)
    }

    /**
     * Sets destroyed first so a pending posted load result is dropped. It also cancels an
     * unfinished resource load before the asset is released. The engine is destroyed last, after
     * every object it created.
     */
    fun destroy() {
        destroyed = true
        uiHelper.detach()
        asset?.let {
            if (state == State.LOADING) resourceLoader.asyncCancelLoad()
            scene.removeEntities(it.entities)
            assetLoader.destroyAsset(it)
        }
        asset = null
        resourceLoader.destroy()
        materialProvider.destroyMaterials()
        materialProvider.destroy()
        assetLoader.destroy()

        // Removes the light component from the engine before releasing the entity id; the camera
        // entity below is released in the same order.
        engine.destroyEntity(sun)
        EntityManager.get().destroy(sun)
        engine.destroyIndirectLight(indirectLight)
        engine.destroyColorGrading(colorGrading)
        swapChain?.let(engine::destroySwapChain)
        swapChain = null
        engine.destroyRenderer(renderer)
        engine.destroyView(view)
        engine.destroyScene(scene)
        engine.destroyCameraComponent(cameraEntity)
        EntityManager.get().destroy(cameraEntity)
        engine.destroy()
    }

    private companion object {
        const val TAG = "Elf3D"

        // Modellanimation ↔ [ElfPose]-Schicht.
        const val MODEL = "elfe.glb"
        /**
         * The order must match the slot constants below, because their values index this list,
         * anim and duration.
         */
        val ANIMATIONS = listOf("stand", "walk", "sit", "fly", "wings_rest", "wings_flap", "look_yaw", "look_pitch")
        const val STAND = 0
        const val WALK = 1
        const val SIT = 2
        const val FLY = 3
        const val WINGS_REST = 4
        const val WINGS_FLAP = 5
        const val LOOK_YAW = 6
        const val LOOK_PITCH = 7

        const val SUN_LUX = 90_000f
        const val AMBIENT_LUX = 30_000f
        // Irradianz als sphärische Harmonische (3 Bänder, je RGB); nur die
        // ersten drei Koeffizienten sind gesetzt.
        val AMBIENT_SH = floatArrayOf(
            0.45f, 0.50f, 0.42f,
            0.18f, 0.20f, 0.15f,
            -0.08f, -0.06f, -0.08f,
        ) + FloatArray(18)
        // Blend-Reihenfolge transparenter Materialien nach Namenspräfix.
        val BLEND_ORDER = mapOf(
            "Fluegel" to 1, "Rock.Chiffon" to 2, "Aermel" to 3,
            "Brauen" to 4, "Wimpern" to 5,
        )
        const val FLAP_RATE = 26f // rad/s der Flügel-Schwingung
        const val LOOK_YAW_MAX = 0.8f // rad, Anschlag der Drehanimation
        const val LOOK_PITCH_MAX = 0.5f
        /**
         * Vertical field of view, used by the projection and by worldPerPx.
         */
        const val FOV_DEG = 50.0
        const val DEPTH = 5.0f // Abstand Kamera ↔ Beckenpunkt
        const val SEAT_DROP = 0.09f // Modell-m vom Beckenjoint zur Sitzfläche
    }
}
