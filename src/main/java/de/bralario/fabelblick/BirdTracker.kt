/*
 * Turns per-frame detector boxes into one smoothed bird track and classifies it as none, perched
 * or flying. Each frame goes to update, which picks one candidate box and blends it into the
 * shared centre, size and speed fields. It then returns a TrackState built from those fields.
 * onZoomChanged sets the zoom divisor and opens a hold window in which the track snaps to the box
 * without touching speed or mode. onCameraMotion shifts the centre between frames so that panning
 * does not look like bird movement. Timestamps are milliseconds and should increase, because speed
 * and both timers use their differences.
 */
package de.bralario.fabelblick

/**
 * Glättet die vom Detektor gelieferten Einzel-Boxen zu einer stabilen Spur und
 * meldet, ob der Vogel fliegt oder sitzt.
 *
 * Bewegungsart wird mit Hysterese bestimmt: Für "Fliegend" muss die Geschwindigkeit
 * über [flyThreshold] liegen, erst wenn sie [landHoldMs] lang unter
 * [landThreshold] bleibt, wird wieder "Sitzt". Ohne Hysterese flackert die Anzeige.
 */
class BirdTracker(
    private val flyThreshold: Float = 0.12f,
    private val landThreshold: Float = 0.05f,
    private val landHoldMs: Long = 700L,
    private val lostAfterMs: Long = 1200L,
    private val positionSmoothing: Float = 0.5f,
    private val speedSmoothing: Float = 0.35f,
    private val maxJumpFraction: Float = 0.35f,
    // Direkt nach einem Zoom-Schritt springt die Box; in diesem Fenster
    // wird die Sprunggrenze abgeschaltet und die Spur folgt der Box direkt.
    private val zoomHoldMs: Long = 500L
) {
    /**
     * False until a box is accepted, and false again once the bird has been missing for more than
     * lostAfterMs; while false, output ignores the other fields.
     */
    private var hasBird = false
    private var cx = 0f
    private var cy = 0f
    private var w = 0f
    private var h = 0f
    private var speed = 0f
    private var mode = BirdMode.NONE
    private var lastSeenMs = 0L
    /**
     * Start of the current spell below landThreshold, or -1 when none is running.
     */
    private var calmSinceMs = -1L
    /**
     * Current zoom ratio, never below 1; it divides the measured speed and widens the jump limit.
     */
    private var zoom = 1f
    private var holdUntilMs = 0L

    /** Meldet einen Zoomschritt, danach gilt [zoomHoldMs] lang die Haltezeit. */
    fun onZoomChanged(zoomRatio: Float, nowMs: Long) {
        zoom = zoomRatio.coerceAtLeast(1f)
        // Each call restarts the window: a zoom at 1000 ms with the default 500 ms holds until
        // 1500 ms.
        holdUntilMs = nowMs + zoomHoldMs
    }

    /**
     * Verschiebt die Spur um die Kameraeigenbewegung (dx, dy in Bildkoordinaten),
     * damit die Box beim Schwenken am Vogel bleibt. Ohne Vogel geschieht nichts.
     */
    fun onCameraMotion(dx: Float, dy: Float) {
        if (!hasBird) return
        cx += dx
        cy += dy
    }

    fun update(boxes: List<Box>, imgW: Int, imgH: Int, tsMs: Long): TrackState {
        // Strict comparison, so a frame stamped exactly at holdUntilMs is already treated
        // normally.
        val holding = tsMs < holdUntilMs
        val best = pickCandidate(boxes, imgH, holding)
        if (best != null) {
            if (!hasBird) {
                // Erste Sichtung: Position direkt übernehmen, ruhig starten.
                hasBird = true
                cx = best.centerX
                cy = best.centerY
                w = best.width
                h = best.height
                speed = 0f
                mode = BirdMode.PERCHED
                calmSinceMs = -1L
            } else if (holding) {
                // Während der Zoom-Haltezeit klebt die Spur nur an der Box.
                // Box-Übersprünge durch Zooms erzeugen sonst künstliche
                // Geschwindigkeit, die den sitzenden Vogel als "fliegend" zeigt.
                cx = best.centerX
                cy = best.centerY
                w = best.width
                h = best.height
                calmSinceMs = -1L
            } else {
                // Measured from the last accepted box, not the last call, so frames without a
                // candidate lengthen the step.
                val dtSec = (tsMs - lastSeenMs) / 1000f
                // At the default 0.5, a track at x=100 and a box at 140 gives 120.
                val nx = cx + (best.centerX - cx) * positionSmoothing
                val ny = cy + (best.centerY - cy) * positionSmoothing
                // Geschwindigkeit aus der geglätteten Verschiebung, in
                // Bildhöhen je Sekunde und durch den aktuellen Zoom geteilt.
                if (dtSec in 0.001f..0.4f) {
                    // Example: a smoothed shift of 20 px, with imgH 1000, dt 0.1 s and zoom 1,
                    // gives 0.2 image heights per second; starting from speed 0 with smoothing
                    // 0.35, speed becomes 0.07.
                    val instantSpeed = kotlin.math.hypot((nx - cx).toDouble(), (ny - cy).toDouble())
                        .toFloat() / imgH / dtSec / zoom
                    speed += (instantSpeed - speed) * speedSmoothing
                } else {
                    // Steps under 1 ms or over 0.4 s give no usable speed, so the old value only
                    // halves.
                    speed *= 0.5f
                }
                cx = nx
                cy = ny
                w += (best.width - w) * positionSmoothing
                h += (best.height - h) * positionSmoothing
                // Mode changes only here, so first sightings and hold frames never switch between
                // flying and perched.
                updateMode(tsMs)
            }
            lastSeenMs = tsMs
        } else if (hasBird && tsMs - lastSeenMs > lostAfterMs) {
            hasBird = false
            mode = BirdMode.NONE
            speed = 0f
            calmSinceMs = -1L
        }

        // The output box is rebuilt from the smoothed centre and size, not taken from the
        // detector.
        val box = if (hasBird) {
            Box(
                left = cx - w / 2f,
                top = cy - h / 2f,
                right = cx + w / 2f,
                bottom = cy + h / 2f,
                score = 1f // geglättete Spur, keine Einzelwahrscheinlichkeit mehr
            )
        } else null

        return TrackState(if (hasBird) mode else BirdMode.NONE, box, imgW, imgH, if (hasBird) speed else 0f)
    }

    private fun pickCandidate(boxes: List<Box>, imgH: Int, holding: Boolean): Box? {
        if (boxes.isEmpty()) return null
        // Without a track there is no position to compare with, so the highest-scoring box starts
        // one.
        if (!hasBird) return boxes.maxByOrNull { it.score }
        // Bei bestehender Spur: nächstgelegene Box. Boxen, die weiter als
        // [maxJumpFraction] mal Zoom (höchstens 1) der Bildhöhe entfernt sind,
        // werden ignoriert. In der Zoom-Haltezeit gilt die Grenze nicht.
        val maxJump = if (holding) Float.MAX_VALUE else (maxJumpFraction * zoom).coerceAtMost(1f) * imgH
        // The nearest box within the limit wins; if all boxes are too far this returns null, which
        // update treats like no detection.
        return boxes
            .map { it to kotlin.math.hypot((it.centerX - cx).toDouble(), (it.centerY - cy).toDouble()).toFloat() }
            .filter { it.second <= maxJump }
            .minByOrNull { it.second }
            ?.first
    }

    private fun updateMode(tsMs: Long) {
        // Above flyThreshold the mode is flying at once; between the two thresholds a flying bird
        // stays flying and a perched one stays perched.
        if (speed > flyThreshold) {
            mode = BirdMode.FLYING
            calmSinceMs = -1L
        } else if (mode == BirdMode.FLYING) {
            // Bleibt die Geschwindigkeit für landHoldMs unter der Landeschwelle,
            // gilt der Vogel als gelandet, egal wie lang der vorige Flug war.
            if (speed < landThreshold) {
                // The calm timer starts at the first slow frame, and any faster frame resets it.
                if (calmSinceMs < 0L) calmSinceMs = tsMs
                // With the default 700 ms, slow frames starting at 2000 ms switch to perched on
                // the first frame at or after 2700 ms.
                if (tsMs - calmSinceMs >= landHoldMs) {
                    mode = BirdMode.PERCHED
                    calmSinceMs = -1L
                }
            } else {
                calmSinceMs = -1L
            }
        }
    }
}
