/*
 * Paints a posed elf by building it fresh each frame from simple shapes in a small 3-D model
 * space. draw() first turns the pose angles into a body rotation and a head rotation; each add
 * step then places its parts in body or head coordinates, rotates them into camera space, projects
 * them with a fixed perspective and queues a depth plus a painting closure. The queue is sorted by
 * depth and painted far to near, so overlap comes from ordering alone. Matrices, projection centre
 * and scratch vectors are shared fields, so add steps work only after draw() sets them, and each
 * scratch value must be read before the next transform overwrites it.
 */
package de.bralario.fabelblick

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader

import androidx.core.graphics.ColorUtils

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Procedurally drawn elf figure. The model is defined in the body's local 3-D space and projected
 * with a simple perspective; all parts are collected as draw items and painted back to front.
 *
 * Coordinate system: +x figure-left, +y up, +z toward viewer. Rotation matrices are row-major 3x3.
 * Zero pitch/roll/yaw is the standing pose.
 */
class ElfFigure {

    /**
     * Rebuilt on every draw() call; the closures stored here paint only after the list has been
     * sorted.
     */
    private val items = ArrayList<DrawItem>(96)
    /**
     * Shared by every fill closure, so each closure resets shader and style itself; otherwise
     * whatever the previous item left on the paint would carry over.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared outline paint; callers set shader, color and width right before each stroke.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Scratch for hsvColor, so colour conversion allocates no array.
     */
    private val hsv = FloatArray(3)

    // reusable geometry buffers (avoid per-frame allocations)
    private val body = FloatArray(9)
    /**
     * Head rotation relative to the body, used for hair strands that hang in body space.
     */
    private val headLocal = FloatArray(9)
    /**
     * Full head rotation, body times head-local, used for everything fixed to the face.
     */
    private val headCam = FloatArray(9)
    /**
     * Scratch for composing matrices, since mul must not write into one of its own inputs.
     */
    private val tmp1 = FloatArray(9)
    private val tmp2 = FloatArray(9)
    /**
     * Camera-space scratch points; a value here is valid only until the next transform writes into
     * the same buffer.
     */
    private val camPointA = FloatArray(3)
    private val camPointB = FloatArray(3)
    /**
     * Scratch direction, also used as a third point; polygon and addWing overwrite it while
     * projecting.
     */
    private val camDir = FloatArray(3)
    /**
     * project writes screen x, y and the perspective scale here; capsule uses both screen buffers,
     * and addHair borrows screenA as a body-space point.
     */
    private val screenA = FloatArray(3) // x, y, scale
    private val screenB = FloatArray(3)

    /**
     * Set by draw() and read by project and by the closures when they paint later in the same
     * call.
     */
    private var cx = 0f
    private var cy = 0f
    private var unit = 1f
    private var hue = 0f

    /**
     * unitPx converts one model unit to pixels at zero depth, and coronaHue shifts every hue-based
     * colour (flower, wings, iris). Clearing the queue first means a frame holds exactly the items
     * added during this call.
     */
    fun draw(canvas: Canvas, centerX: Float, centerY: Float, unitPx: Float, pose: ElfPose, coronaHue: Float) {
        cx = centerX
        cy = centerY
        unit = unitPx
        hue = coronaHue
        items.clear()

        // body rotation matrix: Y(yaw) * Z(roll) * X(pitch-forward)
        rotY(pose.bodyYaw, tmp1)
        // The body matrix is Y(yaw) * Z(roll), then times X(pitch); the product goes into tmp1 and
        // is copied back because mul reads its inputs while writing out.
        rotZ(pose.roll, tmp2)
        mul(tmp1, tmp2, body)
        rotX(pose.pitch, tmp2)
        mul(body, tmp2, tmp1)
        tmp1.copyInto(body)

        // Head-local order is yaw, then pitch, then roll: Y * X * Z.
        rotY(pose.headYaw, tmp1)
        rotX(pose.headPitch, tmp2)
        mul(tmp1, tmp2, headLocal)
        rotZ(pose.headRoll, tmp2)
        mul(headLocal, tmp2, tmp1)
        tmp1.copyInto(headLocal)
        // Multiplying body first makes head angles act in the body's frame, so a body lean carries
        // the head with it.
        mul(body, headLocal, headCam)

        // Add order matters only for equal depths, since sortBy is stable and keeps such items in
        // insertion order.
        addTorso(pose)
        addSkirt(pose)
        addHead(pose)
        addHair(pose)
        // side -1 and +1 mirror each limb and wing across x; +1 is the figure's left.
        for (side in SIDES) {
            addArm(side, pose)
            addLeg(side, pose)
            addWings(side, pose)
        }

        // With +z toward the viewer, the smallest z is farthest away and is painted first.
        items.sortBy { it.z }
        for (item in items) item.draw(canvas)
    }

    // --- torso / dress -----------------------------------------------------------------------

    private fun addTorso(pose: ElfPose) {
        // The chest top rises and falls by 0.004 units with the breathing term.
        val bodyTopY = 0.19f + sin(pose.time * 2.1f) * 0.004f // breathe
        // oberkörper - chest
        val chestX = pose.sway * SWAY * 0.4f
        bodyToCam(pose.sway * SWAY, 0.02f, 0f, camPointA)
        bodyToCam(chestX, bodyTopY, 0f, camPointB)
        capsule(camPointA, 0.050f, camPointB, 0.056f, COLOR_DRESS)
        // hals
        bodyToCam(0f, bodyTopY + 0.02f, 0f, camPointA)
        bodyToCam(0f, NECK_Y, 0f, camPointB)
        capsule(camPointA, 0.020f, camPointB, 0.018f, COLOR_SKIN)
    }

    /**
     * Builds the skirt as a ring of quads between a waist circle of radius 0.05 at y 0.07 and a
     * hem circle of radius 0.115 at y -0.13. Angle 0 lies at the front (+z) because sin gives x
     * and cos gives z. Sitting lifts and pushes out the front hem, drag pushes the hem back and
     * lifts its rear, and a three-lobed ripple animates it.
     */
    private fun addSkirt(pose: ElfPose) {
        val waist = FloatArray(SKIRT_SEGMENTS * 3)
        val hem = FloatArray(SKIRT_SEGMENTS * 3)
        val hemSwirl = 0.006f + pose.flight * .014f
        for (i in 0 until SKIRT_SEGMENTS) {
            val angle = 2f * PI.toFloat() * i / SKIRT_SEGMENTS
            val sinA = sin(angle)
            val cosA = cos(angle)
            bodyToCam(pose.sway * SWAY + sinA * 0.05f, 0.07f, cosA * 0.05f, camPointA)
            camPointA.copyInto(waist, i * 3)

            // The hem sways 1.6 times as far as the waist.
            val hx = pose.sway * SWAY * 1.6f + sinA * 0.115f
            var hy = -0.13f
            var hz = cosA * 0.115f
            // Only front-facing hem points react to sitting; for the front point (cosA 1) at full
            // sit, y rises from -0.13 to 0.01 and z grows from 0.115 to 0.185.
            val frontness = cosA.coerceAtLeast(0f)
            hy += pose.sit * (0.03f + frontness * 0.11f)
            hz += pose.sit * 0.07f * frontness
            // At full drag the front hem moves back 0.035 and the rear 0.105, and the rear lifts
            // 0.05 while the front keeps its height.
            hz -= pose.drag * 0.07f * (1f - cosA * 0.5f)
            hy += pose.drag * 0.05f * (1f - cosA) * 0.5f
            // Amplitude grows from 0.006 to 0.020 and speed from 4 to 10 with flight; angle * 3
            // gives three waves around the ring.
            hy += hemSwirl * sin(pose.time * (4f + pose.flight * 6f) + angle * 3f)
            bodyToCam(hx, hy, hz, camPointB)
            camPointB.copyInto(hem, i * 3)
        }
        for (i in 0 until SKIRT_SEGMENTS) {
            // Wraps so the last facet joins segment 11 back to segment 0.
            val j = (i + 1) % SKIRT_SEGMENTS
            val poly = floatArrayOf(
                waist[i * 3], waist[i * 3 + 1], waist[i * 3 + 2],
                waist[j * 3], waist[j * 3 + 1], waist[j * 3 + 2],
                hem[j * 3], hem[j * 3 + 1], hem[j * 3 + 2],
                hem[i * 3], hem[i * 3 + 1], hem[i * 3 + 2]
            )
            // facet normal in body space for cheap shading
            val angle = 2f * PI.toFloat() * (i + 0.5f) / SKIRT_SEGMENTS
            // The normal is taken at the facet's middle angle, tilted upward by 0.35, then
            // normalised.
            bodyDirToCam(sin(angle), 0.35f, cos(angle), camDir)
            // lit ranges from 0.55 for facets turned away from the light up to about 1, as LIGHT
            // is near unit length, so no facet reaches the full dark dress colour.
            val lit = (0.55f + 0.45f * dot(camDir, LIGHT).coerceAtLeast(0f))
            val color = ColorUtils.blendARGB(COLOR_DRESS_DARK, COLOR_DRESS, lit)
            // The outline is the facet colour mixed 25% toward white.
            polygon(poly, color, ColorUtils.blendARGB(color, 0xFFFFFFFF.toInt(), 0.25f), 0f)
        }
    }

    // --- head / face -------------------------------------------------------------------------

    private fun addHead(pose: ElfPose) {
        // face sphere
        headToCam(0f, 0.085f, 0.005f, camPointA)
        // The face is two skin spheres, a pointed ear triangle per side, eyes and mouth, all given
        // in head coordinates relative to the neck pivot; eyes and mouth are dropped when they
        // turn too far from the viewer.
        sphere(camPointA, HEAD_R, COLOR_SKIN)

        // cheeks
        headToCam(0f, 0.052f, 0.028f, camPointA)
        // The cheek sphere sits lower and further forward; the negative bias nudges it back in the
        // sort.
        sphere(camPointA, 0.062f, COLOR_SKIN, zBias = -0.002f)

        // elven ears - thin tapered pointed triangles
        for (side in SIDES) {
            // The ear base runs between these two points beside the head, and the tip lies
            // outward, up and behind; zBias -0.01 sorts ears behind parts at similar depth.
            headToCam(0.080f * side, 0.105f, -0.005f, camPointA)
            headToCam(0.078f * side, 0.062f, -0.012f, camPointB)
            // tip in a separate vector
            headToCam(0.165f * side, 0.150f, -0.040f, camDir)
            polygon(
                floatArrayOf(
                    camPointA[0], camPointA[1], camPointA[2],
                    camDir[0], camDir[1], camDir[2],
                    camPointB[0], camPointB[1], camPointB[2]
                ), COLOR_SKIN, COLOR_SKIN_DARK, zBias = -0.01f
            )
        }

        // eyes (skip when turned away from the viewer)
        for (side in SIDES) {
            // The camera-space z of this normalised direction measures how directly the eye faces
            // the viewer; with the head straight it is about 0.916.
            headDirToCam(0.4f * side, 0.05f, 0.92f, camDir)
            if (camDir[2] < 0.12f) continue
            headToCam(0.033f * side, 0.092f, 0.080f, camPointA)
            // The same facing value, clamped to 0.3..1, narrows the eye horizontally as the head
            // turns.
            eye(camPointA, 0.016f, camDir[2].coerceIn(.3f, 1f))
        }

        // mouth
        headDirToCam(0f, -0.30f, 0.95f, camDir)
        // The mouth direction points slightly down, and the mouth disappears once its facing z
        // drops to 0.25 or less.
        if (camDir[2] > 0.25f) {
            headToCam(-0.014f, 0.046f, 0.083f, camPointA)
            headToCam(0.014f, 0.046f, 0.083f, camPointB)
            // camDir is reused as the lip midpoint; it lies below the corners, so the curve dips
            // into a smile.
            headToCam(0f, 0.038f, 0.086f, camDir)
            smile(camPointA, camPointB, camDir)
        }
    }

    /**
     * Hair is overlapping spheres, a glowing flower and three strands. Strand roots follow the
     * head, but their fall is traced in body space, so strands hang by body orientation and drag
     * rather than turning with the head.
     */
    private fun addHair(pose: ElfPose) {
        // crown - slightly backset so the forehead stays clear
        headToCam(0f, 0.110f, -0.016f, camPointA)
        // The crown sits behind the face centre with a small negative bias, so the face tends to
        // sort in front of it.
        sphere(camPointA, 0.093f, COLOR_HAIR, zBias = -0.004f)
        headToCam(0f, 0.150f, 0.040f, camPointA)
        sphere(camPointA, 0.052f, COLOR_HAIR, zBias = 0.001f) // hair bun
        headToCam(0.045f, 0.140f, 0.030f, camPointA)
        sphere(camPointA, 0.040f, COLOR_HAIR, zBias = 0.001f)
        headToCam(-0.045f, 0.140f, 0.030f, camPointA)
        sphere(camPointA, 0.040f, COLOR_HAIR, zBias = 0.001f)

        // glowing flower in the crown
        headToCam(0.060f, 0.170f, 0.010f, camPointA)
        glowDot(camPointA, 0.022f, hsvColor(hue + 160f, 0.55f, 1f, 1f))

        // draping strands carried by the drag - traced in body space
        for (k in -1..1) {
            val pts = FloatArray(12)
            // screenA holds a body-space point here; its values are copied into pts before capsule
            // overwrites it.
            headLocalToBody(0.035f * k, 0.095f, -0.070f, screenA)
            pts[0] = screenA[0]; pts[1] = screenA[1]; pts[2] = screenA[2]
            var px = screenA[0]; var py = screenA[1]; var pz = screenA[2]
            // Each step moves 0.085 units along the normalised (side, down, back) direction.
            // Without drag, backward 0.25 against down 1 gives a steep fall; at full drag the
            // third step has backward 1.15 against down 0.4, so the strand streams behind.
            for (s in 1..3) {
                val sway = sin(pose.time * (2.0f + pose.drag * 5f) - s * 0.9f + k) *
                    (0.15f + pose.drag * 0.35f)
                val toSide = 0.02f * k + 0.25f * sway
                val backward = 0.25f + pose.drag * 0.9f * (s / 3f)
                val toDown = -(1f - pose.drag * 0.6f)
                val seg = 0.085f
                val norm = sqrt(toSide * toSide + toDown * toDown + backward * backward)
                px += seg * (toSide / norm)
                py += seg * (toDown / norm)
                pz += seg * (-backward / norm)
                pts[s * 3] = px; pts[s * 3 + 1] = py; pts[s * 3 + 2] = pz
            }
            for (s in 0..2) {
                bodyToCam(pts[s * 3], pts[s * 3 + 1], pts[s * 3 + 2], camPointA)
                bodyToCam(pts[(s + 1) * 3], pts[(s + 1) * 3 + 1], pts[(s + 1) * 3 + 2], camPointB)
                // Widths taper per segment: 0.034 to 0.026, 0.026 to 0.018, 0.018 to 0.010.
                val w = 0.034f - s * 0.008f
                capsule(camPointA, w, camPointB, w - 0.008f, COLOR_HAIR)
            }
        }
    }

    // --- limbs -------------------------------------------------------------------------------

    private fun addArm(side: Float, pose: ElfPose) {
        // Poses an arm from a shoulder at height 0.195: upper arm 0.12 units along limbDir(pf,
        // abd), forearm 0.11 with the elbow bend added to pf. Idle, sit and flight targets blend
        // in sequence, so full flight wins even while sitting.
        val t = pose.time
        val idleSwing = 0.10f + sin(t * 1.1f + side) * 0.05f
        // angles are measured from straight-down, + = forward sweep; abd = outward angle
        var pf = idleSwing
        var abd = 0.22f
        var elbow = 0.30f
        // sit: hands rest forward on the thighs
        pf = lerp(pf, 0.75f, pose.sit)
        abd = lerp(abd, 0.30f, pose.sit)
        elbow = lerp(elbow, 0.55f, pose.sit)
        // flight: one arm raised forward, the other held back, bobbing with the wing beat
        val wing = sin(pose.flapPhase)
        // In flight the +1 arm reaches 2.0 rad forward, past horizontal, while the -1 arm trails
        // at -0.45, both bobbing ±0.06 with the wing beat.
        pf = lerp(pf, (if (side > 0f) 2.0f else -0.45f) + wing * 0.06f, pose.flight)
        abd = lerp(abd, if (side > 0f) 0.15f else 0.40f, pose.flight)
        elbow = lerp(elbow, if (side > 0f) 0.10f else 0.25f, pose.flight)

        // The PI offset swings the two arms half a walk cycle apart; the swing fades as flight
        // rises.
        pf -= pose.walk * (1f - pose.flight) * 0.35f *
            sin(pose.walkPhase + if (side > 0f) 0f else PI.toFloat())

        val shX = side * 0.072f + pose.sway * SWAY * 0.4f
        val shY = 0.195f
        limbDir(side, pf, abd, camDir)
        val elX = shX + camDir[0] * 0.12f
        val elY = shY + camDir[1] * 0.12f
        val elZ = camDir[2] * 0.12f
        limbDir(side, pf + elbow, abd, camDir)
        val hand = floatArrayOf(
            elX + camDir[0] * 0.11f, elY + camDir[1] * 0.11f, elZ + camDir[2] * 0.11f
        )
        bodyToCam(shX, shY, 0f, camPointA)
        bodyToCam(elX, elY, elZ, camPointB)
        capsule(camPointA, 0.021f, camPointB, 0.017f, COLOR_SKIN)
        bodyToCam(hand[0], hand[1], hand[2], camPointA)
        // camPointA is free again after the upper-arm capsule, so it now takes the hand.
        capsule(camPointB, 0.017f, camPointA, 0.013f, COLOR_SKIN)
        sphere(camPointA, 0.021f, COLOR_SKIN)
    }

    /**
     * Poses a leg as thigh, shin and foot capsules from a hip at y -0.02. The shin uses pf - knee,
     * so a positive knee swings it back relative to the thigh. Sitting gives thigh pf 1.45 and
     * knee near 1.30, so the shin hangs about 0.15 rad forward, swinging ±0.28.
     */
    private fun addLeg(side: Float, pose: ElfPose) {
        val t = pose.time
        var pf = 0.02f * side * pose.sway
        var abd = 0.06f
        var knee = 0.05f + (pose.sway * side).coerceAtLeast(0f) * 0.10f
        // sit: thighs forward, lower legs dangling
        pf = lerp(pf, 1.45f, pose.sit)
        abd = lerp(abd, 0.12f, pose.sit)
        knee = lerp(knee, 1.30f + sin(t * 1.9f + side * 1.6f) * 0.28f, pose.sit)
        // a flying elf tucks its legs
        pf = lerp(pf, -0.25f + side * (0.12f * sin(t * 3f)), pose.flight)
        abd = lerp(abd, 0.07f, pose.flight)
        knee = lerp(knee, 0.55f + side * (0.15f * sin(t * 3f + 1f)), pose.flight)

        // Legs run half a cycle apart; the walk swing is scaled away by both flight and sit.
        val phase = pose.walkPhase + if (side > 0f) 0f else PI.toFloat()
        val swing = 0.42f * pose.walk * (1f - pose.flight) * (1f - pose.sit)
        pf += swing * sin(phase)
        // The knee bends only while cos(phase) is positive, by up to 0.75 rad at full walk.
        knee += 0.75f * pose.walk * (1f - pose.flight) * (1f - pose.sit) * cos(phase).coerceAtLeast(0f)

        val hipX = side * 0.04f + pose.sway * SWAY
        val hipY = -0.02f
        limbDir(side, pf, abd, camDir)
        val kneeX = hipX + camDir[0] * LEG_UPPER
        val kneeY = hipY + camDir[1] * LEG_UPPER
        val kneeZ = camDir[2] * LEG_UPPER
        limbDir(side, pf - knee, abd, camDir)
        val ankleX = kneeX + camDir[0] * LEG_LOWER
        val ankleY = kneeY + camDir[1] * LEG_LOWER
        val ankleZ = kneeZ + camDir[2] * LEG_LOWER
        // The foot angle is relative to the shin: 1.45 rad puts the foot near horizontal when
        // standing, 0.35 points the toe in flight.
        val toeAngle = lerp(1.45f, 0.35f, pose.flight)
        limbDir(side, pf - knee + toeAngle, 0f, camDir)
        val toeX = ankleX + camDir[0] * 0.065f
        // The extra 0.012 lifts the toe end.
        val toeY = ankleY + camDir[1] * 0.065f + 0.012f
        val toeZ = ankleZ + camDir[2] * 0.065f

        bodyToCam(hipX, hipY, 0f, camPointA)
        bodyToCam(kneeX, kneeY, kneeZ, camPointB)
        capsule(camPointA, 0.028f, camPointB, 0.021f, COLOR_LEGS)
        bodyToCam(ankleX, ankleY, ankleZ, camPointA)
        capsule(camPointB, 0.021f, camPointA, 0.015f, COLOR_LEGS)
        bodyToCam(toeX, toeY, toeZ, camPointB)
        capsule(camPointA, 0.021f, camPointB, 0.007f, COLOR_SHOE)
    }

    // --- wings -------------------------------------------------------------------------------

    private fun addWings(side: Float, pose: ElfPose) {
        // fold angle sweeps the wing backward: 0 = extended sideways
        val idleFold = 0.88f + sin(pose.time * 2.2f) * 0.10f
        // Fold for one side's wing pair: idle breathing around 0.88, flutter opening the wings by
        // up to 0.55, a tucked 1.28 when sitting, and a flap swinging between -0.10 and 1.34 in
        // flight. The lower wing always folds 0.12 further than the upper.
        val flutterFold = pose.flutter * 0.55f * (0.5f + 0.5f * sin(pose.time * 30f))
        var fold = idleFold - flutterFold
        fold = lerp(fold, 1.28f, pose.sit) // folded quietly
        // Captured before the flight blend, so ghost wings blend from the same starting fold.
        val sitFold = fold
        val flapFold = 0.62f + sin(pose.flapPhase) * 0.72f
        fold = lerp(fold, flapFold, pose.flight)

        // Above flight 0.3, two faded copies lag the beat by 0.55 and 1.10 rad at alpha 0.45 and
        // 0.22 times flight; they are queued first and biased slightly back.
        if (pose.flight > 0.3f) {
            // faint ghost wings trailing the beat for speed
            for (g in 1..2) {
                val ghostFold = lerp(sitFold, 0.62f + sin(pose.flapPhase - g * 0.55f) * 0.72f, pose.flight)
                val alpha = pose.flight * if (g == 1) 0.45f else 0.22f
                addWing(side, ghostFold, UPPER_WING, +1f, alpha, ghost = true)
                addWing(side, ghostFold + 0.12f, LOWER_WING, -1f, alpha, ghost = true)
            }
        }
        addWing(side, fold, UPPER_WING, +1f, 1f, ghost = false)
        addWing(side, fold + 0.12f, LOWER_WING, -1f, 1f, ghost = false)
    }

    /**
     * Each outline point (mu, mv) maps to body space as x = rootX + side·mu·cos(fold), y = rootY +
     * mv·cos(0.25), z = rootZ - mu·sin(fold) - |mv|·sin(0.25); fold 0 spreads the span sideways,
     * fold π/2 points it straight back. vSign only picks the upper or lower root height. The
     * projected outline gets a root-to-tip gradient fill.
     */
    private fun addWing(
        side: Float, fold: Float, shape: FloatArray, vSign: Float, alpha: Float, ghost: Boolean
    ) {
        // root mount on the back of the torso
        val rootX = side * 0.015f
        val rootY = if (vSign > 0) 0.175f else 0.145f
        val rootZ = -0.055f
        // span along +x, swept backward by the fold; membrane tilted back by 0.25 rad
        val cos = cos(fold)
        val sin = sin(fold)
        val up = 0.25f

        val poly = FloatArray(shape.size / 2 * 3)
        // The tip is the outline vertex farthest from the wing-local origin; it ends the gradient
        // and centres the veins.
        var tipIndex = 0
        var tipDist = 0f
        val vertexCount = shape.size / 2
        for (i in 0 until vertexCount) {
            val mu = shape[i * 2]
            val mv = shape[i * 2 + 1]
            val bx = rootX + side * mu * cos
            val by = rootY + mv * cos(up)
            val bz = rootZ - mu * sin - abs(mv) * sin(up)
            bodyToCam(bx, by, bz, camPointA)
            camPointA.copyInto(poly, i * 3)
            val d = mu * mu + mv * mv
            if (d > tipDist) {
                tipDist = d
                tipIndex = i
            }
        }

        bodyToCam(rootX, rootY, rootZ, camPointB)
        project(camPointB, screenB)
        val rx = screenB[0]; val ry = screenB[1]
        // tip projected for the gradient
        camDir[0] = poly[tipIndex * 3]; camDir[1] = poly[tipIndex * 3 + 1]; camDir[2] = poly[tipIndex * 3 + 2]
        project(camDir, screenB)
        val tx = screenB[0]; val ty = screenB[1]

        // Hues drift by up to ±40 degrees with the fold, so colours shift during a beat.
        val rainbow = sin(fold * 3f + side) * 40f
        val rootColor = hsvColor(hue + 170f + rainbow, 0.30f, 1f, 0.62f * alpha)
        val tipColor = hsvColor(hue + 250f + rainbow, 0.45f, 1f, 0.38f * alpha)
        val edge = hsvColor(hue + 200f + rainbow, 0.15f, 1f, 0.85f * alpha)

        val path = Path()
        var sumZ = 0f
        // vein hints: a few outline vertices around the tip drawn as rays from the root
        val veinX = FloatArray(3)
        val veinY = FloatArray(3)
        // Indices may run past either end; floorMod wraps them, so with 18 vertices index -2
        // becomes 16.
        val veinIndex = intArrayOf(tipIndex - 3, tipIndex, tipIndex + 3)
        for (i in 0 until vertexCount) {
            camDir[0] = poly[i * 3]; camDir[1] = poly[i * 3 + 1]; camDir[2] = poly[i * 3 + 2]
            project(camDir, screenB)
            if (i == 0) path.moveTo(screenB[0], screenB[1]) else path.lineTo(screenB[0], screenB[1])
            sumZ += camDir[2]
            for (v in veinIndex.indices) if (Math.floorMod(veinIndex[v], vertexCount) == i) {
                veinX[v] = screenB[0]; veinY[v] = screenB[1]
            }
        }
        path.close()
        // Depth is the mean camera z of the outline vertices.
        val depth = sumZ / vertexCount - if (ghost) 0.001f else 0f

        items.add(DrawItem(depth) { canvas ->
            paint.style = Paint.Style.FILL
            paint.shader = LinearGradient(rx, ry, tx, ty, rootColor, tipColor, Shader.TileMode.CLAMP)
            // Transparency comes from the gradient colours, so paint alpha is reset to full in
            // case a previous item lowered it.
            paint.alpha = 255
            canvas.drawPath(path, paint)
            paint.shader = null
            // Ghost wings get only the soft fill, with no outline or veins.
            if (!ghost) {
                stroke.shader = null
                stroke.color = edge
                stroke.strokeWidth = unit * 0.006f
                canvas.drawPath(path, stroke)
                stroke.strokeWidth = unit * 0.003f
                for (v in veinIndex.indices) canvas.drawLine(rx, ry, veinX[v], veinY[v], stroke)
            }
        })
    }

    // --- primitives --------------------------------------------------------------------------

    private fun sphere(p: FloatArray, r: Float, color: Int, zBias: Float = 0f) {
        // A ball is one circle with a radial gradient from a 45% white highlight through the base
        // colour to 35% toward black. Its centre sits up and left by about 0.35 and 0.40 radii,
        // the side LIGHT comes from. Depth is the centre's z plus zBias.
        project(p, screenA)
        val sx = screenA[0]; val sy = screenA[1]; val radius = unit * r * screenA[2]
        val depth = p[2] + zBias
        items.add(DrawItem(depth) { canvas ->
            paint.style = Paint.Style.FILL
            paint.shader = RadialGradient(
                sx - radius * 0.35f, sy - radius * 0.40f, radius * 1.45f,
                intArrayOf(
                    ColorUtils.blendARGB(color, 0xFFFFFFFF.toInt(), 0.45f),
                    color,
                    ColorUtils.blendARGB(color, 0xFF000000.toInt(), 0.35f)
                ),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
            )
            canvas.drawCircle(sx, sy, radius, paint)
            paint.shader = null
        })
    }

    /**
     * A tapered limb is a four-sided path between two projected end circles plus the circles
     * themselves, filled with one gradient across the limb. rp and rq are model-unit radii, scaled
     * by unit and each end's perspective factor.
     */
    private fun capsule(p: FloatArray, rp: Float, q: FloatArray, rq: Float, color: Int) {
        project(p, screenA)
        project(q, screenB)
        val x1 = screenA[0]; val y1 = screenA[1]; val r1 = unit * rp * screenA[2]
        val x2 = screenB[0]; val y2 = screenB[1]; val r2 = unit * rq * screenB[2]
        // side normal in screen space
        val dx = x2 - x1
        val dy = y2 - y1
        val len = hypot(dx, dy)
        // When the ends project within 0.01 px of each other the direction is undefined, so the
        // normal falls back to (0, -1), screen up.
        var nx = if (len > 0.01f) -dy / len else 0f
        var ny = if (len > 0.01f) dx / len else -1f
        // The normal is flipped to face screen up-left, toward (-0.6, -0.8); for a segment
        // pointing straight down the screen it comes out (-1, 0), putting the light edge on the
        // left.
        if (nx * -0.6f + ny * -0.8f < 0f) { nx = -nx; ny = -ny } // keep the lit side up-ish
        val polyPath = Path().apply {
            moveTo(x1 + nx * r1, y1 + ny * r1)
            lineTo(x2 + nx * r2, y2 + ny * r2)
            lineTo(x2 - nx * r2, y2 - ny * r2)
            lineTo(x1 - nx * r1, y1 - ny * r1)
            close()
        }
        val midX = (x1 + x2) / 2f
        val midY = (y1 + y2) / 2f
        val reach = max(r1, r2)
        // Depth is the mean of the two end depths, so a long limb sorts by its middle.
        val depth = (p[2] + q[2]) / 2f
        items.add(DrawItem(depth) { canvas ->
            paint.style = Paint.Style.FILL
            paint.shader = LinearGradient(
                midX + nx * reach, midY + ny * reach, midX - nx * reach, midY - ny * reach,
                intArrayOf(
                    ColorUtils.blendARGB(color, 0xFFFFFFFF.toInt(), 0.4f),
                    color,
                    ColorUtils.blendARGB(color, 0xFF000000.toInt(), 0.35f)
                ),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
            )
            canvas.drawPath(polyPath, paint)
            // rounded joints via two circles
            canvas.drawCircle(x1, y1, r1, paint)
            canvas.drawCircle(x2, y2, r2, paint)
            paint.shader = null
        })
    }

    /**
     * pts holds camera-space x, y, z triples; depth is their mean z plus zBias. camDir and screenB
     * are used as scratch, so callers must copy any point kept there into pts first.
     */
    private fun polygon(pts: FloatArray, fill: Int, edge: Int, zBias: Float) {
        val count = pts.size / 3
        val poly = Path()
        var sumZ = 0f
        for (i in 0 until count) {
            camDir[0] = pts[i * 3]; camDir[1] = pts[i * 3 + 1]; camDir[2] = pts[i * 3 + 2]
            project(camDir, screenB)
            if (i == 0) poly.moveTo(screenB[0], screenB[1]) else poly.lineTo(screenB[0], screenB[1])
            sumZ += camDir[2]
        }
        poly.close()
        val depth = sumZ / count + zBias
        items.add(DrawItem(depth) { canvas ->
            paint.shader = null
            paint.style = Paint.Style.FILL
            paint.color = fill
            canvas.drawPath(poly, paint)
            stroke.shader = null
            stroke.color = edge
            stroke.strokeWidth = unit * 0.004f
            canvas.drawPath(poly, stroke)
        })
    }

    /**
     * The eye is a dark oval 1.15 radii tall and squash radii wide, an iris in the shifted hue set
     * low in it, and a white highlight up and left. Depth is pushed 0.02 toward the viewer so the
     * eye paints over the face.
     */
    private fun eye(p: FloatArray, r: Float, squash: Float) {
        project(p, screenA)
        val sx = screenA[0]; val sy = screenA[1]; val ey = unit * r * screenA[2] * 1.15f
        val ex = unit * r * screenA[2] * squash
        val depth = p[2] + 0.02f
        items.add(DrawItem(depth) { canvas ->
            paint.shader = null
            paint.style = Paint.Style.FILL
            paint.color = COLOR_EYE
            canvas.drawOval(sx - ex, sy - ey, sx + ex, sy + ey, paint)
            paint.color = hsvColor(hue + 140f, 0.6f, 0.9f, 1f)
            canvas.drawOval(sx - ex * 0.6f, sy - ey * 0.2f, sx + ex * 0.6f, sy + ey * 0.75f, paint)
            paint.color = 0xFFFFFFFF.toInt()
            canvas.drawCircle(sx - ex * 0.3f, sy - ey * 0.4f, ey * 0.28f, paint)
        })
    }

    private fun smile(l: FloatArray, r: FloatArray, mid: FloatArray) {
        project(l, screenA); val lx = screenA[0]; val ly = screenA[1]
        project(r, screenA); val rx = screenA[0]; val ry = screenA[1]
        project(mid, screenA); val mx = screenA[0]; val my = screenA[1]
        val curve = Path().apply {
            moveTo(lx, ly)
            // A control point at 2·mid minus the corner average makes the quadratic curve pass
            // exactly through mid at its halfway point.
            quadTo(2 * mx - (lx + rx) / 2f, 2 * my - (ly + ry) / 2f, rx, ry)
        }
        val depth = mid[2] + 0.02f
        items.add(DrawItem(depth) { canvas ->
            stroke.shader = null
            stroke.color = COLOR_MOUTH
            stroke.strokeWidth = unit * 0.007f
            canvas.drawPath(curve, stroke)
        })
    }

    /**
     * The glow disc spans 1.6 times r: white at the centre, the given colour at 45% and fully
     * transparent at the edge.
     */
    private fun glowDot(p: FloatArray, r: Float, color: Int) {
        project(p, screenA)
        val sx = screenA[0]; val sy = screenA[1]; val radius = unit * r * screenA[2]
        val depth = p[2] + 0.01f
        items.add(DrawItem(depth) { canvas ->
            paint.style = Paint.Style.FILL
            paint.shader = RadialGradient(
                sx, sy, radius * 1.6f,
                intArrayOf(0xFFFFFFFF.toInt(), color, ColorUtils.setAlphaComponent(color, 0)),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
            )
            canvas.drawCircle(sx, sy, radius * 1.6f, paint)
            paint.shader = null
        })
    }

    // --- math helpers --------------------------------------------------------------------------

    /** Limb direction: pf = 0 points straight down, + swings toward +z; abd spreads outward by side. */
    private fun limbDir(side: Float, pf: Float, abd: Float, out: FloatArray) {
        // The result is a unit vector, since sin²(abd) + cos²(abd)·(cos²(pf) + sin²(pf)) = 1; pf 0
        // and abd 0 give (0, -1, 0).
        val cosA = cos(abd)
        out[0] = side * sin(abd)
        out[1] = -cosA * cos(pf)
        out[2] = cosA * sin(pf)
    }

    /**
     * The body origin is the camera-space origin, so a rotation alone maps body space to camera
     * space.
     */
    private fun bodyToCam(x: Float, y: Float, z: Float, out: FloatArray) = apply(body, x, y, z, out)

    /**
     * A zero vector is left as zeros rather than divided by zero.
     */
    private fun bodyDirToCam(x: Float, y: Float, z: Float, out: FloatArray) {
        apply(body, x, y, z, out)
        val n = sqrt(out[0] * out[0] + out[1] * out[1] + out[2] * out[2])
        if (n > 0f) { out[0] /= n; out[1] /= n; out[2] /= n }
    }

    /**
     * Rotates by the head-local matrix, then lifts to the neck pivot at NECK_Y, yielding a
     * body-space point.
     */
    private fun headLocalToBody(x: Float, y: Float, z: Float, out: FloatArray) {
        apply(headLocal, x, y, z, out)
        out[1] += NECK_Y
    }

    private fun headToCam(x: Float, y: Float, z: Float, out: FloatArray) {
        apply(headCam, x, y, z, out)
        // head pivots on the neck point, which is carried by the body rotation
        val nx = body[1] * NECK_Y
        val ny = body[4] * NECK_Y
        val nz = body[7] * NECK_Y
        out[0] += nx
        out[1] += ny
        out[2] += nz
    }

    /**
     * Used by eyes and mouth as a facing test; only the z of the normalised result is read there.
     */
    private fun headDirToCam(x: Float, y: Float, z: Float, out: FloatArray) {
        apply(headCam, x, y, z, out)
        val n = sqrt(out[0] * out[0] + out[1] * out[1] + out[2] * out[2])
        if (n > 0f) { out[0] /= n; out[1] /= n; out[2] /= n }
    }

    private fun project(p: FloatArray, out: FloatArray) {
        // z 0 gives scale 1, and z 0.2 toward the viewer gives 3.2 / 3.0 ≈ 1.067, so nearer parts
        // draw larger and further from the centre.
        val scale = CAMERA_DISTANCE / (CAMERA_DISTANCE - p[2])
        out[0] = cx + p[0] * unit * scale
        // Screen y grows downward, so model y is subtracted.
        out[1] = cy - p[1] * unit * scale // +y up
        out[2] = scale
    }

    private fun hsvColor(h: Float, s: Float, v: Float, alpha: Float): Int {
        // Wraps any hue into 0..360, negatives included: -30 gives 330. Alpha is clamped, scaled
        // to 0..255 and truncated, so 0.62 gives 158.
        hsv[0] = ((h % 360f) + 360f) % 360f
        hsv[1] = s
        hsv[2] = v
        return Color.HSVToColor((alpha.coerceIn(0f, 1f) * 255).toInt(), hsv)
    }

    /**
     * z is camera-space depth used only for sorting; draw paints the part once the order is known.
     */
    private class DrawItem(val z: Float, val draw: (Canvas) -> Unit)

    private companion object {
        /**
         * Distance from the model origin to the eye point used by project; only z values below it
         * give a positive scale.
         */
        const val CAMERA_DISTANCE = 3.2f
        const val HEAD_R = 0.088f
        const val NECK_Y = 0.270f
        const val SWAY = 0.012f
        const val LEG_UPPER = 0.170f
        const val LEG_LOWER = 0.165f
        const val SKIRT_SEGMENTS = 12
        val SIDES = floatArrayOf(-1f, 1f)
        /**
         * Length is about 0.999, so its dot with a unit normal is close to the cosine of the angle
         * between them.
         */
        val LIGHT = floatArrayOf(-0.45f, 0.6f, 0.66f) // light direction in camera space

        // palette (ARGB)
        val COLOR_SKIN = 0xFFFFE6D8.toInt()
        val COLOR_SKIN_DARK = 0xFFE8BFA8.toInt()
        val COLOR_HAIR = 0xFFF4E3A1.toInt()
        val COLOR_DRESS = 0xFF7FD8B8.toInt()
        val COLOR_DRESS_DARK = 0xFF2F8F74.toInt()
        val COLOR_LEGS = 0xFFCFEFE2.toInt()
        val COLOR_SHOE = 0xFF2E6F5E.toInt()
        val COLOR_EYE = 0xFF1B2F3A.toInt()
        val COLOR_MOUTH = 0xFFC2606A.toInt()

        // wing membrane outlines in wing-local coords (mu along span, mv across): tapered ellipses
        // centred on (mu, mv) and rotated by angle; angle = 0 extends the wing along +x.
        val UPPER_WING = wingOutline(mu = 0.155f, mv = 0.165f, ra = 0.205f, rb = 0.085f, angle = PI.toFloat() / 4f)
        /**
         * The upper ellipse is rotated +45 degrees toward +mv and the lower one -45 degrees around
         * a negative mv centre, so one wing rises and the other hangs below.
         */
        val LOWER_WING = wingOutline(mu = 0.095f, mv = -0.085f, ra = 0.125f, rb = 0.052f, angle = -PI.toFloat() / 4f)

        /**
         * Starting at angle π puts point 0 at the root end: for the upper wing it lands near
         * (0.010, 0.020), close to the mount, while point 9 reaches the far end near (0.300,
         * 0.310).
         */
        fun wingOutline(mu: Float, mv: Float, ra: Float, rb: Float, angle: Float): FloatArray {
            val pointCount = 18
            val out = FloatArray(pointCount * 2)
            val ca = cos(angle)
            val sa = sin(angle)
            for (i in 0 until pointCount) {
                val a = 2f * PI.toFloat() * i / pointCount + PI.toFloat() // start at the root end
                val eu = ra * cos(a)
                var ev = rb * sin(a)
                // taper the membrane toward the root end
                ev *= (0.75f + 0.25f * cos(a))
                out[i * 2] = mu + ca * eu - sa * ev
                out[i * 2 + 1] = mv + sa * eu + ca * ev
            }
            return out
        }

        // --- rotation matrices (row-major 3x3) ---------------------------------------------

        fun rotX(a: Float, out: FloatArray) {
            // Right-handed rotations about each axis, written row-major.
            val c = cos(a); val s = sin(a)
            out[0] = 1f; out[1] = 0f; out[2] = 0f
            out[3] = 0f; out[4] = c;  out[5] = -s
            out[6] = 0f; out[7] = s;  out[8] = c
        }

        fun rotY(a: Float, out: FloatArray) {
            val c = cos(a); val s = sin(a)
            out[0] = c;  out[1] = 0f; out[2] = s
            out[3] = 0f; out[4] = 1f; out[5] = 0f
            out[6] = -s; out[7] = 0f; out[8] = c
        }

        fun rotZ(a: Float, out: FloatArray) {
            val c = cos(a); val s = sin(a)
            out[0] = c;  out[1] = -s; out[2] = 0f
            out[3] = s;  out[4] = c;  out[5] = 0f
            out[6] = 0f; out[7] = 0f; out[8] = 1f
        }

        /**
         * Computes out = a * b; out must not be a or b, since entries are overwritten while still
         * being read.
         */
        fun mul(a: FloatArray, b: FloatArray, out: FloatArray) {
            for (r in 0..2) for (c in 0..2) {
                out[r * 3 + c] = a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c]
            }
        }

        /**
         * Multiplies the matrix by the column vector (x, y, z).
         */
        fun apply(m: FloatArray, x: Float, y: Float, z: Float, out: FloatArray) {
            out[0] = m[0] * x + m[1] * y + m[2] * z
            out[1] = m[3] * x + m[4] * y + m[5] * z
            out[2] = m[6] * x + m[7] * y + m[8] * z
        }

        fun dot(a: FloatArray, b: FloatArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
        /**
         * Not clamped: t outside 0..1 extrapolates past a or b.
         */
        fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
    }
}
