/*
 * Animates a small figure over a camera preview so that it stays beside a tracked bird: it flies
 * behind the bird in flight, lands beside it on a detected edge while it sits, and walks, sits and
 * looks around on the ground. A Choreographer loop, running only while the view is attached, calls
 * step() each frame, then hands the pose to the optional 3D renderer and invalidates so onDraw
 * paints halo, sparkles and, if 3D is not ready, the 2D figure. onTracking, onEdgeResult and
 * onZoomChanged only store state for the next frame, and edgeQuery builds the window for the next
 * edge search. Positions live in upright coordinates, which are screen coordinates rotated about
 * the view centre by roll; onDraw rotates the canvas back. Most lengths are multiples of unit,
 * which grows with size and depth.
 */
package de.bralario.fabelblick

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.Choreographer
import android.view.View
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Zeichnet die Figur über die Kameravorschau:
 *
 *  - Sie erscheint neben dem erkannten Vogel.
 *  - Fliegt der Vogel, folgt sie ihm fliegend hinter ihm her.
 *  - Sitzt er, landet sie neben ihm auf der gefundenen Kante.
 *  - Am Boden geht sie, setzt sich hin, schaut den Vogel an
 *    oder in die Kamera.
 *
 * Die ganze Szene wird mit der Geräteneigung gedreht, damit die Figur
 * aufrecht bleibt.
 */
class CreatureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Converts the dp constants (size, MIN_UNIT_DP, MAX_UNIT_DP, stroke and text sizes) into
     * pixels.
     */
    private val density = resources.displayMetrics.density

    // Debug: Vogelrahmen und Kantendiagnose zeichnen
    var debug = false
        set(v) { field = v; invalidate() }

    // Neigung des Geräts (Radiant).
    // Die gesamte Szene wird um diesen Winkel gedreht, damit die Figur
    // aufrecht steht, ganz gleich wie das Handy gehalten wird.
    var deviceRoll = 0f
    /**
     * roll is the smoothed scene angle that chases deviceRoll in updateRoll; rollCos and rollSin
     * are cached there and must always change together with roll, because toUpright, toScreen and
     * followCamera read only the cached values.
     */
    private var roll = 0f
    private var rollCos = 1f
    private var rollSin = 0f

    // Zuletzt gemeldeter Kamera-Zoom; Änderungen skalieren alles Räumliche
    // um die Bildmitte.
    private var lastZoom = 0f

    // Bildgröße der Analyse für die Abbildung Bild ↔ View
    private var imageWidth = 0
    private var imageHeight = 0

    /**
     * Replaced by a new RectF on each tracking update, but moved and scaled in place by
     * followCamera and onZoomChanged between updates.
     */
    private var birdRect = RectF()      // Vogel, in aufrechter Darstellung
    private val birdScreenRect = RectF() // Vogel, in Bildschirmkoordinaten (Debug)
    /**
     * Only PERCHED lets an edge be accepted, and FLYING clears any held edge and makes the figure
     * fly along.
     */
    private var birdMode = BirdMode.NONE

    // ── Erscheinungsbild ────────────────────────────────────────────────────
    private var alpha = 0f
    /**
     * shown marks the figure as active, while alpha only fades it; shown is cleared once alpha has
     * nearly reached zero after the bird is gone.
     */
    private var shown = false

    // ── Bewegung ────────────────────────────────────────────────────────────
    private var posX = 0f               // Anker: am Boden die Füße, im Flug das Becken
    private var posY = 0f
    private var velX = 0f
    private var velY = 0f
    // Grundgröße der Figur in Pixeln
    private var size = 120f * density
    /**
     * Example: depth 0.3 makes unit exp(0.3) ≈ 1.35 times size, so the figure looks about a third
     * nearer.
     */
    private var depth = 0f              // Vor-/Zurücktreten beim Umweg (Einheit wächst mit exp(depth))
    private var depthRate = 0f          // Geschwindigkeit davon (für die Körperdrehung)

    // ── Verhalten ───────────────────────────────────────────────────────────
    private var flying = false
    /**
     * Times in this group are compared against the running clock time in seconds, except
     * nextSitAt, which is compared against standTime.
     */
    private var standSide = 1f          // Seite neben dem Vogel (+1 rechts, −1 links)
    private var standTime = 0f
    private var nextSitAt = 6f
    private var wantSit = false
    private var walking = false
    /**
     * Starting at -10 keeps the post-landing settle window in moveAnchor closed until a real
     * landing.
     */
    private var landedAt = -10f
    private var lookAtCameraUntil = 0f
    private var nextLookAt = 4f
    private var nextFlutterAt = 3f
    private var flutterUntil = 0f

    // Umweg beim Hinüberfliegen: ein Bogen in die Tiefe.
    private var detourAmp = 0f
    /**
     * Distance to the landing point when the detour started; updateDepth measures progress against
     * it.
     */
    private var detourStartDist = 0f
    private var detourProgress = 0f

    // ── Kante ───────────────────────────────────────────────────────────────
    // Der Boden ist die gefundene Kante unter dem Vogel, gehalten als Versatz
    // zur Vogelunterkante.
    private var hasEdge = false
    /**
     * Kept in upright pixels and set only from onEdgeResult; edgeOffset eases toward it in
     * updateEdge.
     */
    private var edgeTarget = 0f
    private var edgeOffset = 0f         // aktueller Abstand Kante ↔ Vogelunterkante
    /**
     * Time of the last confirmation; after EDGE_FORGET_SECONDS without one, updateEdge drops the
     * edge.
     */
    private var edgeSeenAt = 0f

    // Geglättete Vogelgeschwindigkeit für das Flugziel.
    private var birdVelX = 0f           // in Pixeln/s
    private var birdVelY = 0f
    /**
     * Last bird centre and time; lastBirdMs 0 means no previous sample, so the next velocity
     * update resets instead of measuring.
     */
    private var lastBirdX = 0f
    private var lastBirdY = 0f
    private var lastBirdMs = 0L

    /**
     * A new edge must repeat within tolerance several results in a row; edgeCandidateCount counts
     * them and 0 means no candidate is open.
     */
    private var edgeCandidate = 0f
    private var edgeCandidateCount = 0

    // ── 3D ──────────────────────────────────────────────────────────────────
    var use3d: Boolean = true
        set(value) {
            field = value
            // Hiding when switched off keeps a stale 3D figure from staying on screen after
            // render3d stops calling frame().
            if (!value) figure3d?.hide()
        }
    var figure3d: Elf3D? = null
    var cameraMotion: CameraMotion? = null
    /**
     * The 2D figure is drawn whenever this is false, so it serves as the fallback until the 3D
     * figure reports ready.
     */
    private val draw3d get() = use3d && figure3d?.isReady == true
    /**
     * Shared scratch output of toScreen, toUpright and uprightBounds; each call overwrites it, so
     * the caller must read the result before the next such call.
     */
    private val tmp = FloatArray(2)
    private val shiftOut = FloatArray(2)

    // ── Darstellung ─────────────────────────────────────────────────────────
    private val elf = ElfFigure()
    private val pose = ElfPose()
    private val corona = SparkleCorona()
    private val debugPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f * density
    }

    /**
     * Example: size 120 px and depth 0.3 give unit ≈ 162 px; all body, walk and edge lengths scale
     * with it.
     */
    private val unit: Float get() = size * exp(depth)

    // ── Loop ────────────────────────────────────────────────────────────────
    private var running = false
    private var lastFrameNanos = 0L
    private var time = 0f

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // The first frame after attaching assumes about 16 ms; later gaps are clamped to 1–50
            // ms, so a 200 ms stall advances physics by only 50 ms instead of throwing the springs
            // far past their targets.
            val dt = if (lastFrameNanos == 0L) 0.016f
            else ((frameTimeNanos - lastFrameNanos) / 1e9f).coerceIn(0.001f, 0.05f)
            lastFrameNanos = frameTimeNanos
            // step runs before render3d and invalidate, so the 3D and 2D drawings use the same
            // state of this frame.
            step(dt)
            if (use3d) render3d(frameTimeNanos, dt)
            invalidate()
            // The callback re-posts itself only while running, so clearing running in
            // onDetachedFromWindow ends the loop.
            if (running) Choreographer.getInstance().postFrameCallback(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        running = true
        // Resetting the timestamp lets the first frame after reattaching use the default step
        // instead of the time spent detached.
        lastFrameNanos = 0L
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    /**
     * Hands the pelvis position to the 3D renderer in screen coordinates, converted through
     * toScreen because that renderer does not draw through the rotated canvas; roll is passed so
     * it can apply the same tilt itself.
     */
    private fun render3d(frameTimeNanos: Long, dt: Float) {
        val f3 = figure3d ?: return
        val (px, py) = pelvis()
        toScreen(px, py, tmp)
        // An inactive figure is sent with alpha 0 so the 3D figure disappears together with the 2D
        // one.
        val a = if (shown) alpha else 0f
        try {
            f3.frame(
                frameTimeNanos, dt,
                tmp[0], tmp[1],
                unit * STAND_HEIGHT, unit * SIT_HEIGHT,
                roll,
                pose, a
            )
        } catch (e: Exception) {
            // Ein Laufzeitfehler im Render-Pfad darf den Animationsloop
            // nicht töten – 3D-Figur abschalten.
            Log.e("CreatureView", "3D-Figur abgeschaltet", e)
            f3.disable("Fehler: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    override fun onDetachedFromWindow() {
        // Cleared before removing the callback so a frame already being dispatched does not post
        // itself again.
        running = false
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        super.onDetachedFromWindow()
    }

    // ── Eingaben aus der Pipeline ───────────────────────────────────────────

    fun onTracking(state: TrackState) {
        // Image size is stored even without a bird, so followCamera and edgeQuery keep a valid
        // mapping.
        imageWidth = state.imageWidth
        imageHeight = state.imageHeight

        val b = state.box
        // Any missing input only clears birdVisible; step then fades the figure out instead of
        // removing it at once.
        if (state.mode == BirdMode.NONE || b == null || width == 0 || height == 0) {
            birdVisible = false
            return
        }
        birdScreenRect.set(
            mapToView(b, state.imageWidth, state.imageHeight))
        // Der Vogel muss genauso aufrecht werden wie Figur und Kante – sonst
        // setzt die Figur schief auf, sobald das Handy gekippt ist.
        birdRect = uprightBounds(birdScreenRect)
        birdMode = state.mode

        // Vogelgeschwindigkeit (EMA) für das Flugziel.
        val now = SystemClock.uptimeMillis()
        val cx = birdRect.centerX()
        val cy = birdRect.centerY()
        // Velocity is measured only if the bird was also visible last time; after a gap it
        // restarts at zero, so a reappearing bird does not count as a fast jump. Example: dt 0.1 s
        // gives k = 1 − exp(−0.1/0.35) ≈ 0.25, so a quarter of the new measurement enters the
        // average.
        if (birdVisible && lastBirdMs > 0L) {
            val dt = ((now - lastBirdMs) / 1000f).coerceIn(0.01f, 0.5f)
            val k = 1f - exp(-dt / 0.35f)
            birdVelX += (((cx - lastBirdX) / dt) - birdVelX) * k
            birdVelY += (((cy - lastBirdY) / dt) - birdVelY) * k
        } else {
            birdVelX = 0f; birdVelY = 0f
        }
        lastBirdX = cx; lastBirdY = cy; lastBirdMs = now

        // Set last, because the velocity step above must see whether the bird was visible on the
        // previous update.
        birdVisible = true
    }

    /**
     * Verschiebt Figur, Vogel und Kante mit der Kamerabewegung, die seit dem
     * letzten Bild aufgelaufen ist. Ohne gültige Abbildung wird die
     * Verschiebung verworfen.
     */
    private fun followCamera() {
        val motion = cameraMotion ?: return
        // The accumulated motion is consumed even when the mapping is invalid, so it is dropped
        // rather than applied late in one jump.
        motion.consume(SystemClock.elapsedRealtimeNanos(), shiftOut)
        if (width == 0 || height == 0 || imageWidth == 0 || imageHeight == 0) return
        // Same fill scale as mapToView, turning the normalized shift into view pixels.
        val s = max(width.toFloat() / imageWidth, height.toFloat() / imageHeight)
        val dx = shiftOut[0] * imageWidth * s   // Bild → Darstellung
        val dy = shiftOut[1] * imageWidth * s
        if (dx == 0f && dy == 0f) return
        // birdScreenRect stays in screen coordinates and takes the shift unrotated; everything
        // else is upright and gets the rotated shift.
        birdScreenRect.offset(dx, dy)
        // Mitdrehen mit der Drehung von toUpright: screen → upright.
        val ux = rollCos * dx + rollSin * dy
        val uy = -rollSin * dx + rollCos * dy
        posX += ux; posY += uy
        birdRect.offset(ux, uy)
        // Moving the last bird sample too keeps the velocity average from reading camera panning
        // as bird motion.
        lastBirdX += ux; lastBirdY += uy
        corona.offset(ux, uy)
        shiftDiagnostics(ux, uy)
    }

    private var birdVisible = false

    /** Füllend skaliert mit Mittelzuschnitt in die View abbilden. */
    private fun mapToView(b: Box, imgW: Int, imgH: Int): RectF {
        // Fills the view and crops the overflow equally on both sides. Example: 640×480 image in a
        // 1080×2340 view gives s = max(1.69, 4.875) = 4.875, a scaled width of 3120, dx = −1020
        // and dy = 0.
        val vw = width.toFloat()
        val vh = height.toFloat()
        val s = max(vw / imgW, vh / imgH)
        val dx = (vw - imgW * s) / 2f
        val dy = (vh - imgH * s) / 2f
        return RectF(b.left * s + dx, b.top * s + dy, b.right * s + dx, b.bottom * s + dy)
    }

    // ── Zoom ────────────────────────────────────────────────────────────────

    /**
     * Der Kamera-Zoom hat sich geändert: alles Räumliche wird um die Bildmitte
     * mitskaliert.
     */
    fun onZoomChanged(zoom: Float) {
        // The first call only records the zoom, since oldZoom is still 0 and no ratio exists.
        val oldZoom = lastZoom
        lastZoom = zoom
        if (oldZoom <= 0f || zoom <= 0f || width == 0) return
        val factor = zoom / oldZoom
        if (abs(factor - 1f) < 0.0001f) return

        // Everything is scaled about the view centre, which matches the camera zooming about the
        // image centre under the centred fill mapping.
        val px = width / 2f
        val py = height / 2f

        posX = px + (posX - px) * factor
        posY = py + (posY - py) * factor
        // Velocities scale too, so a flight or a walk keeps the same speed relative to the zoomed
        // picture.
        velX *= factor
        velY *= factor
        size *= factor

        birdRect.set(px + (birdRect.left - px) * factor, py + (birdRect.top - py) * factor,
                     px + (birdRect.right - px) * factor, py + (birdRect.bottom - py) * factor)
        birdScreenRect.set(px + (birdScreenRect.left - px) * factor, py + (birdScreenRect.top - py) * factor,
                           px + (birdScreenRect.right - px) * factor, py + (birdScreenRect.bottom - py) * factor)
        lastBirdX = px + (lastBirdX - px) * factor
        lastBirdY = py + (lastBirdY - py) * factor
        birdVelX *= factor
        birdVelY *= factor

        // Kanten- und Umwegmaße sind Pixelmaße → mitziehen.
        edgeOffset *= factor
        edgeTarget *= factor
        edgeCandidate *= factor
        detourStartDist *= factor
        corona.scaleAbout(px, py, factor)
        // Marks the debug drawing as stale, so drawEdgeDiagnostics skips it until the next search
        // result arrives.
        diagAt = -10f   // Diagnosezeichnung ist veraltet
    }

    // ── Suche nach einer Kante (anfordern / entgegennehmen) ─────────────────

    /**
     * Suchfenster für die Kante unter dem Standplatz neben dem Vogel, in
     * Bildkoordinaten. Null ohne sichtbare Figur, ohne Vogel oder ohne
     * gültige Abbildung.
     */
    fun edgeQuery(): EdgeQuery? {
        // No window is requested before the figure is shown or while the bird is missing, which
        // also keeps searches from running on an unset birdRect.
        if (!shown || !birdVisible) return null
        if (imageWidth == 0 || imageHeight == 0 || width == 0 || height == 0) return null

        // Inverts mapToView: a screen point maps back to image pixels as (screen − offset) / s.
        val s = max(width.toFloat() / imageWidth, height.toFloat() / imageHeight)
        val ox = (width - imageWidth * s) / 2f
        val oy = (height - imageHeight * s) / 2f
        // The window is centred below the standing spot, halfway between the bird top and
        // EDGE_BELOW_BIRD units under its bottom edge; toScreen undoes the upright rotation before
        // the image mapping.
        toScreen(groundX(), (birdRect.top + birdRect.bottom + unit * EDGE_BELOW_BIRD) / 2f, tmp)
        val qx = (tmp[0] - ox) / s
        val qy = (tmp[1] - oy) / s

        // Example: unit 150 px and s = 2 give halfW = 150 · 0.13 / 2 = 9.75 image pixels.
        val halfW = unit * EDGE_HALF_WIDTH / s
        val halfH = (birdRect.bottom + unit * EDGE_BELOW_BIRD - birdRect.top) / 2f / s
        // roll is passed along so the search can tilt its window like the upright scene.
        return EdgeQuery(qx, qy, halfW, halfH, roll)
    }

    /** Ergebnis einer Kantensuche. */
    fun onEdgeResult(search: EdgeSearch) {
        // Diagnostics are stored before the checks below, so the debug view shows every search,
        // including those whose result is ignored.
        if (width == 0 || search.imageWidth == 0) return
        val s = max(width.toFloat() / search.imageWidth, height.toFloat() / search.imageHeight)
        val ox = (width - search.imageWidth * s) / 2f
        val oy = (height - search.imageHeight * s) / 2f

        storeDiagnostics(search, s, ox, oy)
        val best = search.best ?: return
        // Kanten werden nur für einen sitzenden Vogel übernommen.
        if (!birdVisible || birdMode != BirdMode.PERCHED) return

        // edgeY is the edge's upright distance below the bird's bottom, in view pixels, like edgeTarget.
        val edgeY = edgeUprightY(search, best.y, s, ox, oy) - birdRect.bottom
        // Nahe an der gehaltenen Kante: nur nachführen.
        if (hasEdge && abs(edgeY - edgeTarget) < unit * 0.08f) {
            edgeTarget += (edgeY - edgeTarget) * 0.3f
            edgeSeenAt = time
            edgeCandidateCount = 0
            return
        }

        // Eine neue Kante gilt erst, wenn sie mehrmals nacheinander gefunden
        // wurde (2×, bei schon gehaltener Kante 4×).
        if (edgeCandidateCount > 0 && abs(edgeY - edgeCandidate) < unit * 0.06f) {
            edgeCandidateCount++
            edgeCandidate += (edgeY - edgeCandidate) * 0.5f
        } else {
            edgeCandidate = edgeY
            edgeCandidateCount = 1
        }
        if (edgeCandidateCount >= if (hasEdge) 4 else 2) {
            hasEdge = true
            edgeTarget = edgeCandidate
            edgeSeenAt = time
            edgeCandidateCount = 0
        }
    }

    /** Y eines Fenster-y-Werts nach der aufrechten Drehung in Bildschirmkoords. */
    private fun edgeUprightY(search: EdgeSearch, y: Float, s: Float, ox: Float, oy: Float): Float {
        // The window centre is rotated into upright coordinates, and the offset along the window
        // is added to it as an upright vertical distance scaled to view pixels.
        val q = search.query
        toUpright(q.x * s + ox, q.y * s + oy, tmp)
        return tmp[1] + (y - q.y) * s
    }

    // ── Diagnose: Kantensuche sichtbar machen (debug) ────────────────────────

    private class DiagLine(val x0: Float, val y0: Float, val x1: Float, val y1: Float,
                           val accepted: Boolean, val label: String)

    /** Merkt, was die letzte Kantensuche ausgegeben hat – bereits in aufrechten
     *  Bildschirmkoordinaten, damit die Darstellung mit der Figur rotiert. */
    private fun storeDiagnostics(search: EdgeSearch, s: Float, ox: Float, oy: Float) {
        /**
         * Converts the window and every candidate line into upright view pixels once, so drawing
         * needs no further mapping.
         */
        val q = search.query
        toUpright(q.x * s + ox, q.y * s + oy, tmp)
        val cx = tmp[0]
        val cy = tmp[1]
        diagWindow.set(cx - q.halfW * s, cy - q.halfH * s,
                       cx + q.halfW * s, cy + q.halfH * s)
        diagLines = search.candidates.map { kandidat ->
            val yl = cy + (kandidat.y - q.y - kandidat.slope * q.halfW) * s
            val yr = cy + (kandidat.y - q.y + kandidat.slope * q.halfW) * s
            DiagLine(diagWindow.left, yl, diagWindow.right, yr, kandidat.accepted,
                     "S%.0f K%.2f D%.2f".format(kandidat.strength, kandidat.coherence, kandidat.coverage))
        }
        diagAt = time
    }

    /** Nach einer Kamerabewegung mitverschieben – die Diagnose bleibt am Bild. */
    private fun shiftDiagnostics(vx: Float, vy: Float) {
        diagWindow.offset(vx, vy)
        // DiagLine is immutable, so every line is rebuilt with the shift applied.
        diagLines = diagLines.map {
            DiagLine(it.x0 + vx, it.y0 + vy, it.x1 + vx, it.y1 + vy, it.accepted, it.label)
        }
    }

    private fun drawEdgeDiagnostics(cv: Canvas) {
        // Results older than 1.5 s are not drawn, and onZoomChanged forces this by setting diagAt
        // to -10.
        if (time - diagAt > 1.5f) return   // Diagnose veraltet
        diagPaint.strokeWidth = density
        diagPaint.color = 0x99FFFFFF.toInt()
        cv.drawRect(diagWindow, diagPaint)
        diagPaint.strokeWidth = 2f * density
        for (l in diagLines) {
            val farbe = if (l.accepted) 0xFF00FF00.toInt() else 0xFFFF5252.toInt()
            diagPaint.color = farbe
            cv.drawLine(l.x0, l.y0, l.x1, l.y1, diagPaint)
            diagText.color = farbe
            cv.drawText(l.label, l.x1 + 4f * density, l.y1 + 4f * density, diagText)
        }
        if (diagLines.isEmpty()) {
            diagText.color = 0xFFFFFFFF.toInt()
            cv.drawText("keine Kante", diagWindow.right + 4f * density, diagWindow.centerY(), diagText)
        }
        // The held ground is shown as a short bar of ±0.13 units at the standing spot.
        if (hasEdge) {           // gehaltener Boden
            diagPaint.color = 0xFF00FFFF.toInt()
            diagPaint.strokeWidth = 4f * density
            val b = groundX()
            val y = groundY()
            cv.drawLine(b - unit * 0.13f, y, b + unit * 0.13f, y, diagPaint)
        }
    }

    // Was die Kantensuche zuletzt ausgegeben hat (aufrechte Koordinaten)
    // und wann.
    private val diagWindow = RectF()
    private var diagLines: List<DiagLine> = emptyList()
    private var diagAt = -10f
    private val diagPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val diagText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 10f * density
        setShadowLayer(2f * density, 0f, 0f, android.graphics.Color.BLACK)
    }


    /** Bildschirmpunkt um die Bildmitte in die aufrechte Darstellung drehen. */
    private fun toUpright(x: Float, y: Float, out: FloatArray) {
        // Rotates by −roll about the view centre. Example: roll 90° and a point 100 px right of
        // centre give an upright point 100 px above centre.
        val cx = width / 2f
        val cy = height / 2f
        val dx = x - cx
        val dy = y - cy
        out[0] = cx + rollCos * dx + rollSin * dy
        out[1] = cy - rollSin * dx + rollCos * dy
    }

    /** Umkehrung von [toUpright]. */
    private fun toScreen(x: Float, y: Float, out: FloatArray) {
        val cx = width / 2f
        val cy = height / 2f
        val dx = x - cx
        val dy = y - cy
        // Rotates by +roll, the same turn that canvas.rotate in onDraw applies, so the upright
        // scene lands on screen where toScreen predicts.
        out[0] = cx + rollCos * dx - rollSin * dy
        out[1] = cy + rollSin * dx + rollCos * dy
    }

    /** Achsenparallele Hülle eines Bildschirm-Rechtecks in aufrechten Koordinaten. */
    private fun uprightBounds(r: RectF): RectF {
        // Rotates all four corners and takes their extremes, so a tilted box yields a larger
        // axis-aligned box that still contains it.
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        for ((x, y) in arrayOf(
            r.left to r.top, r.right to r.top, r.left to r.bottom, r.right to r.bottom
        )) {
            toUpright(x, y, tmp)
            minX = min(minX, tmp[0]); maxX = max(maxX, tmp[0])
            minY = min(minY, tmp[1]); maxY = max(maxY, tmp[1])
        }
        return RectF(minX, minY, maxX, maxY)
    }

    // ── Zustandsprüfung ─────────────────────────────────────────────────────

    private fun stateValid(): Boolean =
        posX.isFinite() && posY.isFinite() && velX.isFinite() && velY.isFinite() &&
            size.isFinite() && size > 0f && depth.isFinite() && depthRate.isFinite() &&
            birdRect.left.isFinite() && birdRect.right.isFinite() &&
            birdRect.top.isFinite() && birdRect.bottom.isFinite() &&
            edgeOffset.isFinite() && pose.bodyYaw.isFinite()

    // Bei quergehaltenem Gerät ist die aufrechte Breite die Bildhöhe.
    private val uprightWidth get() = if (abs(rollSin) > 0.707f) height.toFloat() else width.toFloat()

    // Die Szenendrehung folgt der Geräteneigung weich, auf dem kürzesten Weg.
    private fun updateRoll(dt: Float) {
        var delta = deviceRoll - roll
        // Wraps the difference into [−π, π] so the scene turns the short way. Example: roll 3.0
        // and deviceRoll −3.0 give delta −6.0, wrapped to +0.28, crossing π instead of turning
        // almost a full circle back.
        while (delta > Math.PI) delta -= (Math.PI * 2).toFloat()
        while (delta < -Math.PI) delta += (Math.PI * 2).toFloat()
        // With ROLL_RATE 10 and a 16 ms frame about 15 % of the remaining angle is closed each
        // frame.
        roll += smooth(ROLL_RATE, dt) * delta
        rollCos = cos(roll)
        rollSin = sin(roll)
    }

    // ── Kante ───────────────────────────────────────────────────────────────

    /** Standplatz neben dem Vogel, auf der Seite [standSide]. */
    private fun groundX(): Float = birdRect.centerX() + standSide * (birdRect.width() * 0.5f + unit * 0.28f)

    /** Boden: Unterkante des Vogels plus Kantenversatz. */
    private fun groundY(): Float = birdRect.bottom + edgeOffset

    /** Kante vergessen, wenn der Vogel fliegt, fehlt oder die Kante zu lange nicht bestätigt wurde. */
    private fun updateEdge(dt: Float) {
        // A flying or missing bird drops the edge and any open candidate at once; a perched bird
        // keeps it until confirmations stop for EDGE_FORGET_SECONDS.
        if (birdMode == BirdMode.FLYING || !birdVisible) {
            hasEdge = false
            edgeCandidateCount = 0
        } else if (hasEdge && time - edgeSeenAt > EDGE_FORGET_SECONDS) {
            hasEdge = false
        }
        val target = if (hasEdge) edgeTarget else 0f
        // Eased instead of set, so the ground and any figure standing on it slide to a new height
        // rather than jumping.
        edgeOffset += (target - edgeOffset) * smooth(4f, dt)
    }

    // ── Hauptschleife ───────────────────────────────────────────────────────

    private fun step(dt: Float) {
        time += dt
        pose.time = time
        // Roll is updated first because followCamera rotates the shift with the new rollCos and
        // rollSin, and the edge is updated before the behaviour that reads groundY.
        updateRoll(dt)
        followCamera()
        updateEdge(dt)

        // Erscheinen / Verblassen
        if (birdVisible) {
            // Size snaps to the bird on appearing and is eased only while flying, so on the ground
            // only walking perspective and zoom change it.
            if (!shown) {
                size = desiredSize()
                depth = 0f
                appear()
            } else if (flying) {
                size += (desiredSize() - size) * smooth(SIZE_RATE_FLYING, dt)
            }
        }
        val alphaTarget = if (birdVisible) MAX_ALPHA else 0f
        alpha += (alphaTarget - alpha) * smooth(4f, dt)
        // shown is cleared only once alpha has fallen below 0.02, so the fade always plays out
        // before the figure is reset.
        if (!birdVisible && shown && alpha < 0.02f) {
            shown = false
            alpha = 0f
            corona.clear()
        }
        if (!shown) return

        updateIntent(dt)
        moveAnchor(dt)
        updateDepth(dt)
        updatePose(dt)

        // Selbstheilung: ein Aussetzer in der Physik darf die Figur nicht
        // dauerhaft unsichtbar machen.
        if (!stateValid()) {
            Log.w(
                "CreatureView",
                "Ungültiger Zustand, Figur neu: pos=$posX,$posY size=$size " +
                    "depth=$depth bird=$birdRect"
            )
            recover()
            return
        }

        // Corona
        val (bx, by) = bodyCenter()
        // Sparkle emission rises from 18 when standing to 44 in full flight and stops while the
        // bird is missing.
        val rate = if (birdVisible) (pose.flight * 26f + 18f) else 0f
        corona.update(dt, bx, by, unit, rate, coronaHue())
    }

    private fun recover() {
        shown = false
        alpha = 0f
        corona.clear()
        size = 120f * density
        posX = width / 2f
        posY = height / 2f
        velX = 0f; velY = 0f
        depth = 0f; depthRate = 0f
        detourAmp = 0f
        edgeOffset = 0f
        edgeTarget = 0f
        hasEdge = false
        pose.bodyYaw = 0f
        birdVisible = false
    }

    /** Wesensgröße: anderthalbfache Vogelhöhe, begrenzt. */
    private fun desiredSize(): Float =
        (birdRect.height() * SIZE_TO_BIRD).coerceIn(MIN_UNIT_DP * density, MAX_UNIT_DP * density)

    /** Die Figur erscheint neben dem Vogel, bevorzugt zur Bildmitte hin. */
    private fun appear() {
        shown = true
        flying = birdMode == BirdMode.FLYING
        wantSit = false
        // A bird in the left half prefers the right side, toward the centre, unless chooseSide
        // finds that side runs further past the edge.
        standSide = chooseSide(if (birdRect.centerX() < width / 2f) 1f else -1f)
        detourAmp = 0f
        // A flying appearance starts right at the flight target, a perched one on the ground spot,
        // so the figure fades in where it belongs.
        if (flying) {
            val (tx, ty) = flightTarget()
            posX = tx
            posY = ty
        } else {
            posX = groundX()
            posY = groundY()
        }
        velX = 0f; velY = 0f
        pose.flight = if (flying) 1f else 0f
        pose.sit = 0f
        standTime = 0f
        // alpha is reset here because a figure reappearing during a fade-out may still have a
        // partial alpha.
        nextSitAt = randomIn(5f, 10f)
        alpha = 0f                      // blendet in step() sanft ein
        corona.clear()
        val (bx, by) = bodyCenter()
        corona.burst(40, bx, by, unit, coronaHue())
    }

    /**
     * Verhaltensregeln. Hier werden Entscheidungen getroffen, nicht Bewegungen
     * berechnet – die Physik übernimmt [moveAnchor].
     */
    private fun updateIntent(dt: Float) {
        if (!birdVisible) { walking = false; return }

        // Der Vogel fliegt: mitfliegen.
        if (birdMode == BirdMode.FLYING) {
            wantSit = false
            walking = false
            if (!flying && pose.sit < 0.3f) takeOff(relocate = false)
            detourAmp = 0f
            return
        }

        // Der Vogel sitzt: landen, sobald die Figur nah genug am Landepunkt ist.
        if (flying) {
            standSide = chooseSide(sideOfFigure())
            val d = Math.hypot((posX - groundX()).toDouble(), (posY - (groundY() - unit * STAND_HEIGHT)).toDouble()).toFloat()
            if (d < unit * LAND_DISTANCE && abs(depth) < 0.05f) {
                flying = false
                walking = false
                // The anchor switches from pelvis to feet here; pelvis() then adds STAND_HEIGHT
                // back, so the drawn body stays put.
                posY += unit * STAND_HEIGHT   // Anker vom Becken auf den Boden
                landedAt = time
                standTime = 0f
                nextSitAt = randomIn(5f, 12f)
            }
            return
        }

        // Thresholds below use the bird's larger side so they scale with its apparent size.
        val birdSize = max(birdRect.width(), birdRect.height())

        // Zu weit weg oder zu großer Höhenunterschied: hinüberfliegen.
        val d = Math.hypot((groundX() - posX).toDouble(), (groundY() - posY).toDouble()).toFloat()
        val dy = abs(groundY() - posY)
        // Example: a 100×80 px bird gives birdSize 100, so the figure flies over when the ground
        // spot is more than 200 px away or more than 60 px higher or lower.
        if (d > birdSize * FLY_DISTANCE || dy > birdSize * CLIMB_LIMIT) {
            wantSit = false
            walking = false
            if (pose.sit < 0.3f) {
                standSide = chooseSide(sideOfFigure())
                takeOff(relocate = true)
            }
            return
        }

        // Sitzend: aufstehen, wenn der Vogel zu weit weg ist; stehend bei
        // Bedarf zum Standplatz laufen.
        if (wantSit || pose.sit > 0.5f) {
            if (d > birdSize * SIT_TOLERANCE) wantSit = false
        } else if (pose.sit < 0.2f) {
            // Walking starts above 0.2 units and stops below 0.04, a gap that keeps it from
            // toggling every frame; the start is checked again after choosing a side, as that
            // moves the goal.
            if (!walking && d > unit * WALK_START) {
                standSide = chooseSide(sideOfFigure())
                walking = Math.hypot((groundX() - posX).toDouble(), (groundY() - posY).toDouble())
                    .toFloat() > unit * WALK_START
            } else if (walking && d < unit * WALK_STOP) {
                walking = false
            }
        }

        // Zeit im Stehen → gelegentlich hinsetzen.
        if (!walking && pose.flight < 0.2f) {
            standTime += dt
            if (!wantSit && standTime > nextSitAt) {
                wantSit = true
                sitUntil = standTime + randomIn(6f, 15f)
            } else if (wantSit && standTime > sitUntil) {
                wantSit = false
                standTime = 0f
                nextSitAt = randomIn(6f, 14f)
            }
        }
    }

    private var sitUntil = 0f

    private fun takeOff(relocate: Boolean) {
        // Anker vom Boden auf die aktuelle Beckenhöhe heben
        posY -= lerp(STAND_HEIGHT, SIT_HEIGHT, pose.sit) * unit
        flying = true
        walking = false
        detourAmp = 0f
        // A detour is taken on about 60 % of relocations and only when the landing point is more
        // than 0.8 units away; its amplitude is ±0.3–0.55 in depth.
        if (relocate && Random.nextFloat() < DETOUR_CHANCE) {
            val dd = Math.hypot((groundX() - posX).toDouble(), (groundY() - unit * STAND_HEIGHT - posY).toDouble()).toFloat()
            if (dd > unit * 0.8f) {
                detourAmp = (if (Random.nextBoolean()) 1f else -1f) * randomIn(0.3f, 0.55f)
                detourStartDist = dd
                detourProgress = 0f
            }
        }
    }

    /** Tiefe folgt beim Umweg einem Sinusbogen über den Flugfortschritt. */
    private fun updateDepth(dt: Float) {
        var target = 0f
        if (flying && detourAmp != 0f && detourStartDist > 0f) {
            val d = Math.hypot((groundX() - posX).toDouble(), (groundY() - unit * STAND_HEIGHT - posY).toDouble()).toFloat()
            // Progress only grows, so a flight that swings back does not reverse the arc, and the
            // detour ends past 97 %. Example: amplitude 0.5 halfway gives target 0.5, making unit
            // about 1.65 times size.
            val prog = (1f - d / detourStartDist).coerceIn(0f, 1f)
            detourProgress = max(detourProgress, prog)
            if (detourProgress > 0.97f) detourAmp = 0f
            target = detourAmp * sin(detourProgress * PI.toFloat())
        }
        val old = depth
        depth += (target - depth) * smooth(2.5f, dt)
        // depthRate is a smoothed derivative of depth, read by updatePose to turn the body toward
        // or away from the camera.
        depthRate += ((depth - old) / dt - depthRate) * smooth(6f, dt)
    }

    /** Bewegt den Anker: Auslaufen, Flug als gedämpfte Feder zum Ziel, oder Gehen am Boden. */
    private fun moveAnchor(dt: Float) {
        if (!birdVisible) {
            // Verblassen: auspendeln, statt hartem Stopp.
            velX *= exp(-3f * dt); velY *= exp(-3f * dt)
            posX += velX * dt; posY += velY * dt
            return
        }

        if (flying) {
            val (tx, ty) = if (birdMode == BirdMode.FLYING) {
                flightTarget()
            } else {
                // Landeanflug: auf Beckenhöhe über dem Standplatz.
                groundX() to groundY() - unit * STAND_HEIGHT
            }
            // A spring with stiffness 8 and damping √8·1.6 ≈ 4.5, below the 2·√8 ≈ 5.7 of critical
            // damping, so the flight overshoots slightly; velocity is updated before position each
            // step.
            val rate = 8f
            val damp = sqrt(rate) * 1.6f
            velX += ((tx - posX) * rate - velX * damp) * dt
            velY += ((ty - posY) * rate - velY * damp) * dt
            posX += velX * dt
            posY += velY * dt
            return
        }

        // Am Boden: gehen oder stehen.
        val gx = groundX()
        val gy = groundY()
        val dx = gx - posX
        val dy = gy - posY
        val d = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()

        if (walking && d > 0.001f) {
            // Speed runs from 30 % to 100 % of WALK_SPEED units per second as the walk blend
            // rises, and is capped at d/dt so one step never passes the goal.
            val sp = min(unit * WALK_SPEED * (pose.walk * 0.7f + 0.3f),
                         d / dt)
            velX = dx / d * sp
            velY = dy / d * sp
        } else {
            velX = 0f
            // Kurz nach der Landung die Höhe weich auf den Boden ziehen.
            velY = if (time - landedAt < LAND_SETTLE_SECONDS) (smooth(GROUND_SNAP_RATE, dt) * dy / dt) else 0f
        }
        posX += velX * dt
        posY += velY * dt

        // Laufen nach oben/unten im Bild verändert die Größe – Bewegung in den Raum.
        if (walking && height > 0) {
            // Walking down the view enlarges the figure and walking up shrinks it; moving down a
            // whole view height multiplies size by exp(0.7) ≈ 2.
            size *= exp(velY * WALK_PERSPECTIVE * dt / height)
        }
    }

    /**
     * Flugziel: hinter dem Vogel, entgegen seiner Flugrichtung versetzt und
     * etwas höher, mit leichtem Schwanken.
     */
    private fun flightTarget(): Pair<Float, Float> {
        // Example: bird 100 px wide, unit 150 and bird moving right quickly: distance = 55 + 67.5
        // = 122.5 px, so the target lies 122.5 px left of the bird centre and 22.5 px above it,
        // plus the sway.
        val sp = Math.hypot(birdVelX.toDouble(), birdVelY.toDouble()).toFloat()
        val distance = birdRect.width() * 0.55f + unit * 0.45f
        val dx: Float
        val dy: Float
        // Below 0.3 units per second the bird's direction is too noisy, so the target simply stays
        // on the figure's side.
        if (sp > unit * 0.3f) {
            dx = birdVelX / sp
            dy = birdVelY / sp
        } else {
            // Kaum Bewegung: auf der Seite der Figur bleiben.
            dx = if (posX < birdRect.centerX()) 1f else -1f
            dy = 0f
        }
        // Schwanken in zwei Frequenzen.
        val bx = sin(time * 1.3f) * 0.12f * unit
        val by = sin(time * 2.1f) * 0.08f * unit
        return (birdRect.centerX() - dx * distance + bx) to
                (birdRect.centerY() - dy * distance - unit * 0.15f + by)
    }

    private fun sideOfFigure(): Float {
        val d = posX - birdRect.centerX()
        // Within 0.35 bird widths of the bird centre the current side is kept, so a figure passing
        // in front does not flip its goal.
        return if (abs(d) < birdRect.width() * 0.35f) standSide else sign(d)
    }

    /** Bevorzugte Seite, außer die Gegenseite ragt weniger über den
     *  aufrechten Bildrand hinaus. */
    private fun chooseSide(preferred: Float): Float {
        // Example: the preferred spot runs 40 px past the margin and the other side 10 px, so the
        // other side is chosen; with no overflow the preferred side is returned without checking
        // the other.
        val margin = unit * 0.25f
        fun overflow(side: Float): Float {
            val x = birdRect.centerX() + side * (birdRect.width() * 0.5f + unit * 0.28f)
            // uprightWidth, nicht width: bei quergehaltenem Gerät ist der
            // aufrechte Rand die Bildhöhe.
            val left = (width - uprightWidth) / 2f
            val right = left + uprightWidth
            return max(0f, max(left + margin - x, x - (right - margin)))
        }
        val own = overflow(preferred)
        if (own == 0f) return preferred
        val other = overflow(-preferred)
        return if (other < own) -preferred else preferred
    }

    /** Setzt die Pose-Stellgrößen hinter den Verhaltens-Zielen nach. */
    private fun updatePose(dt: Float) {
        // flight and sit are 0–1 blends chasing the behaviour flags, so poses cross-fade rather
        // than switch.
        pose.flight += ((if (flying) 1f else 0f) - pose.flight) * smooth(3.5f, dt)
        pose.sit += ((if (wantSit && !flying) 1f else 0f) - pose.sit) * smooth(2.2f, dt)

        val sp = Math.hypot(velX.toDouble(), velY.toDouble()).toFloat()
        val spNorm = (sp / (unit * 2.5f)).coerceIn(0f, 1f)

        val (bx, by) = bodyCenter()
        val dxToBird = birdRect.centerX() - bx
        val dyToBird = birdRect.centerY() - by
        val birdSide = if (abs(dxToBird) < unit * 0.15f) 0f
                       else sign(dxToBird) * min(1f, abs(dxToBird) / (unit * 1.2f))

        // Körperdrehung: im Flug nach der Bewegungsrichtung (auch in die
        // Tiefe), beim Gehen zur Laufrichtung, sonst zum Vogel hin.
        val lateral = velX / unit
        // toward is positive while depth grows, so atan2 gives 0 when flying straight at the
        // camera and ±π when flying away; turns facing the camera are eased by 0.86.
        val toward = depthRate * DEPTH_TO_UNITS
        val bodyYawTarget = when {
            pose.flight > 0.5f && abs(toward) > 0.35f -> {
                var t = atan2(lateral, toward)
                if (abs(t) < (PI / 2).toFloat()) t *= 0.86f
                t
            }
            pose.flight > 0.5f && sp > unit * 0.5f -> (velX / (unit * 1.2f)).coerceIn(-1f, 1f) * 1.35f
            walking && abs(velX) > unit * 0.05f -> sign(velX) * 1.15f
            else -> birdSide * (0.95f - pose.sit * 0.35f)
        }
        // Auf dem kürzesten Weg drehen.
        var bdy = bodyYawTarget - pose.bodyYaw
        while (bdy > PI) bdy -= (2 * PI).toFloat()
        while (bdy < -PI) bdy += (2 * PI).toFloat()
        pose.bodyYaw += smooth(2.5f, dt) * bdy
        if (pose.bodyYaw > PI) pose.bodyYaw -= (2 * PI).toFloat()
        if (pose.bodyYaw < -PI) pose.bodyYaw += (2 * PI).toFloat()

        // Ab und zu in die Kamera schauen
        if (pose.flight < 0.3f && time > nextLookAt) {
            lookAtCameraUntil = time + randomIn(1.2f, 2.2f)
            nextLookAt = time + randomIn(5f, 11f)
        }

        // Kopf zur Kamera oder zum Vogel, begrenzt auf ±0.75.
        val h = if (time < lookAtCameraUntil) -pose.bodyYaw
                else birdSide * 1.25f - pose.bodyYaw
        pose.headYaw += (h.coerceIn(-0.75f, 0.75f) - pose.headYaw) * smooth(5f, dt)
        var hp = (dyToBird / (unit * 2f)).coerceIn(-0.35f, 0.35f)
        // In flight the head pitch shifts toward countering the body pitch, keeping the gaze
        // level.
        hp = lerp(hp, -pose.pitch * 0.7f, pose.flight)
        pose.headPitch += (hp - pose.headPitch) * smooth(4f, dt)
        pose.headRoll = sin(time * 0.8f) * 0.06f * (1f - pose.flight)

        // Vorneigung im Flug, mit der Geschwindigkeit zunehmend.
        val pitchTarget = pose.flight * (0.25f + spNorm * 0.75f)
        pose.pitch += (pitchTarget - pose.pitch) * smooth(3f, dt)

        // Querneigung in Kurven
        val rollTarget = pose.flight * (-velX / (unit * 6f)).coerceIn(-0.3f, 0.3f)
        pose.roll += (rollTarget - pose.roll) * smooth(3f, dt)

        // Gewänder wehen im Flug
        pose.drag += (pose.flight * (0.3f + 0.7f * spNorm) - pose.drag) * smooth(3f, dt)
        // flapPhase advances only in flight, at 26 rad/s at full blend.
        pose.flapPhase += dt * FLAP_RATE * pose.flight

        // Gelegentliches Flügelzucken am Boden
        if (time > nextFlutterAt && pose.flight < 0.2f) {
            // Flutters last 0.5 s and come every 3–8 s.
            flutterUntil = time + 0.5f
            nextFlutterAt = time + randomIn(3f, 8f)
        }
        val flutterTarget = if (time < flutterUntil) 1f else 0f
        pose.flutter += (flutterTarget - pose.flutter) * smooth(10f, dt)

        // Leichtes Wiegen im Stand
        pose.sway = sin(time * 0.75f) * (1f - pose.sit) * (1f - pose.flight) * (1f - pose.walk)

        // Gang
        pose.walk += ((if (walking && !flying) 1f else 0f) - pose.walk) * smooth(6f, dt)
        // Die Schrittphase folgt dem zurückgelegten Weg (eine halbe Schwingung
        // je STRIDE Einheiten), dazu ein kleiner Grundtakt.
        val groundSpeed = if (flying) 0f else sp
        // Example: walking at 0.8 units per second gives π·0.8/0.22 ≈ 11.4 rad/s from distance
        // plus 2 rad/s of base rhythm at full walk blend.
        pose.walkPhase += PI.toFloat() * dt * (groundSpeed / unit) / STRIDE + 2f * dt * pose.walk
    }

    /**
     * Used as the centre of halo, sparkle emission and bird direction, slightly above the pelvis.
     */
    private fun bodyCenter(): Pair<Float, Float> {
        val (px, py) = pelvis()
        return px to (py - unit * 0.12f)
    }

    /** Beckenposition: Anker um Steh- bzw. Sitzhöhe angehoben, dazu Wippen
     *  durch Flügelschlag, Atmen und Schritt. */
    private fun pelvis(): Pair<Float, Float> {
        val walkBlend = 1f - pose.flight
        // In flight the anchor already is the pelvis, so no rest height is added; on the ground it
        // is blended between standing and sitting height.
        val rest = if (flying) 0f else lerp(STAND_HEIGHT, SIT_HEIGHT, pose.sit)
        val bob = sin(pose.flapPhase) * 0.02f * unit * pose.flight +
                  sin(time * 2.1f) * 0.006f * unit * walkBlend +
                  abs(cos(pose.walkPhase)) * 0.014f * unit * pose.walk
        // Walking bob uses |cos|, so it peaks twice per phase cycle, once per step.
        return posX to (posY - unit * rest + bob)
    }

    // ── Darstellung ─────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        // The debug box is drawn before the canvas rotation because birdScreenRect is in screen
        // coordinates.
        if (debug && birdVisible) {
            debugPaint.color = if (birdMode == BirdMode.FLYING) {
                0xFF00FF00.toInt()
            } else {
                0xFFFFFF00.toInt()
            }
            canvas.drawRect(birdScreenRect, debugPaint)
        }
        canvas.save()
        // Die ganze aufrechte Szene um die Bildmitte drehen.
        canvas.rotate(Math.toDegrees(roll.toDouble()).toFloat(),
            width / 2f, height / 2f)
        drawUpright(canvas)
        canvas.restore()
    }

    private fun drawUpright(canvas: Canvas) {
        // Edge diagnostics are drawn even while the figure is hidden, so a search can be checked
        // without a visible figure.
        if (!stateValid()) return
        if (debug) drawEdgeDiagnostics(canvas)
        if (!shown || alpha < 0.01f) return

        val hue = coronaHue()
        val (bx, by) = bodyCenter()
        val (px, py) = pelvis()
        corona.drawHalo(canvas, bx, by, unit, alpha * HALO_STRENGTH, hue, time)
        // Back particles are drawn before the figure and front particles after it, so sparkles can
        // pass behind and in front.
        corona.drawParticles(canvas, false, alpha * SPARKLE_STRENGTH, time)

        if (!draw3d) {
            val r = unit * 1.3f
            // The 2D figure goes into a layer of ±1.3 units with alpha applied once, so
            // overlapping parts do not show through each other.
            val layer = canvas.saveLayerAlpha(
                px - r, py - r, px + r, py + r, (alpha * 255f).toInt()
            )
            elf.draw(canvas, px, py, unit, pose, hue)
            canvas.restoreToCount(layer)
        }
        corona.drawParticles(canvas, true, alpha * SPARKLE_STRENGTH, time)
    }

    /**
     * Hue starts at 200 and rises by 25 per second of clock time.
     */
    private fun coronaHue(): Float = (200f + time * 25f)

    // ── Hilfen ──────────────────────────────────────────────────────────────

    private fun smooth(rate: Float, dt: Float) = 1f - exp(-rate * dt)
    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
    private fun randomIn(a: Float, b: Float) = a + Random.nextFloat() * (b - a)

    /**
     * Unless named in dp or seconds, lengths here are multiples of unit; FLY_DISTANCE, CLIMB_LIMIT
     * and SIT_TOLERANCE are multiples of the bird's larger side.
     */
    private companion object {
        const val CLIMB_LIMIT = 0.6f
        const val DEPTH_TO_UNITS = 4f
        const val DETOUR_CHANCE = 0.6f
        const val EDGE_BELOW_BIRD = 0.15f
        const val EDGE_FORGET_SECONDS = 2.5f
        const val EDGE_HALF_WIDTH = 0.13f
        const val FLAP_RATE = 26f
        const val FLY_DISTANCE = 2f
        const val GROUND_SNAP_RATE = 8f
        const val HALO_STRENGTH = 0.5f
        const val LAND_DISTANCE = 0.08f
        const val LAND_SETTLE_SECONDS = 0.6f
        const val MAX_ALPHA = 0.88f
        const val MAX_UNIT_DP = 220f
        const val MIN_UNIT_DP = 75f
        const val ROLL_RATE = 10f
        const val SIT_HEIGHT = 0.02f
        const val SIT_TOLERANCE = 0.6f
        const val SIZE_RATE_FLYING = 1.5f
        const val SIZE_TO_BIRD = 1.5f
        const val SPARKLE_STRENGTH = 0.75f
        const val STAND_HEIGHT = 0.36f
        const val STRIDE = 0.22f
        const val WALK_PERSPECTIVE = 0.7f
        const val WALK_SPEED = 0.8f
        const val WALK_START = 0.2f
        const val WALK_STOP = 0.04f
    }
}
