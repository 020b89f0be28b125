/*
 * Keeps a ring buffer of integrated gyro angles and turns camera rotation into a pixel shift for
 * the tracker. onGyro integrates rotation rates and appends samples. onImageShift compares a
 * measured image shift over an interval with the rotation in that interval, books the unexplained
 * part as pending and refits the pixels-per-radian scales. consume hands out, per call, the
 * rotation-predicted shift since the previous call plus a decaying share of the pending amount.
 * angleAt interpolates the buffer for all three and needs two samples with increasing timestamps.
 */
package de.bralario.fabelblick

import kotlin.math.abs
import kotlin.math.exp

/**
 * Schätzt aus Kreisel- (Gyro-) Daten des Telefons, um wie viel die
 * Tracking-Spur durch einen Kameraschwenk verschoben werden muss, damit sie
 * am Vogel klebt. Dabei werden zwei Dinge getrennt:
 *
 *  1. Kameraschwenk (Gyro-Winkeländerung mal einem gelernten Skalierfaktor)
 *     verschiebt den Bildinhalt. Die Spur wird sofort um diesen Betrag
 *     verschoben.
 *
 *  2. Was die gemessene Bildverschiebung darüber hinaus zeigt, bleibt auf
 *     einem offenen Posten stehen. Diesen Posten baut [consume] mit der
 *     Zeitkonstante [correctionTau] schrittweise ein, statt die Box ruckartig
 *     zu versetzen. [clearPending] verwirft einen Rest.
 *
 * Der Skalierfaktor wird regressionsweise aus Bildverschiebung und
 * Gyro-Winkel gelernt.
 *
 * Die Klasse integriert den Gyro-Winkel aus den Drehraten selbst und liest
 * ihn zu bestimmten Zeitpunkten aus ihrem Puffer ab.
 */
class CameraMotion(
    initialScale: Float = 0.95f,
    /** Verzögerung (ns), um die [consume] den Winkel zurückversetzt abliest. */
    private val latencyNs: Long = 80_000_000L,
    /** Zeitkonstante (s), mit der die gemessene Abweichung eingebaut wird. */
    private val correctionTau: Float = 0.12f
) {
    private companion object {
        /**
         * Ring capacity; once it is full, each new sample overwrites the oldest.
         */
        const val BUFFER = 1024
        /** Wie weit nach dem neuesten Gyro-Sample dessen Winkel noch gilt. */
        const val MAX_EXTRAPOLATE_NS = 30_000_000L
        /** Alterung der Regressionssummen je Lernschritt. */
        const val FORGET = 0.98f
        /**
         * Minimum decayed sum of squared angles before a fitted scale replaces the current one.
         */
        const val MIN_LEARN_WEIGHT = 0.0005f
        /** Schwenkwinkel (rad), oberhalb derer ein Zeitschritt zum Lernen taugt. */
        const val MIN_LEARN_ANGLE = 0.002f
    }

    // Eigener Winkelpuffer: t (ns) -> (Winkel x, Winkel y). x wirkt auf die
    // Verschiebung der Spur in y, y auf die in x.
    private val times = LongArray(BUFFER)
    private val angX = FloatArray(BUFFER)
    private val angY = FloatArray(BUFFER)
    /**
     * Starting at -1 puts the first sample at index 0.
     */
    private var head = -1 // Index des neuesten Eintrags
    private var size = 0

    /**
     * Running integrated angles; nothing here resets them.
     */
    private var thetaX = 0f
    private var thetaY = 0f
    /**
     * Zero means no gyro sample yet, so the first sample only records its time.
     */
    private var lastGyroNs = 0L
    private var lastAngleX = 0f
    private var lastAngleY = 0f
    /**
     * Until set, consume has no baseline and outputs no rotation part.
     */
    private var lastAngleSet = false
    private var lastConsumeNs = 0L

    /**
     * Skalierfaktoren Bildverschiebungs-Pixel je Winkel-Radiant, getrennt
     * für x und y. [zoom] wird vor dem Multiplizieren mit Winkeln
     * hinzugenommen. Startwert ist initialScale; gelernte Werte bleiben
     * zwischen dem 0.4- und 2.5-fachen davon.
     */
    private var baseScale = initialScale
    private var scaleX = initialScale
    private var scaleY = initialScale
    /**
     * Set from outside; it multiplies angles in both prediction and learning.
     */
    var zoom = 1f
    /**
     * Decayed sums for a least-squares fit through the origin: scale = sum(shift*angle) /
     * sum(angle^2).
     */
    private var sxyX = 0f  // Regression Bildverschiebung x vs Winkel y
    private var syyX = 0f  // (Winkel[y]^2-Summe)
    private var sxyY = 0f  // Regression Bildverschiebung y vs Winkel x
    private var syyY = 0f  // (Winkel[x]^2-Summe)

    /** Setzt den Skalierfaktor neu und verwirft die gelernten Regressionssummen. */
    fun setInitialScale(scale: Float) {
        // baseScale moves too, so later learned scales are clamped to 0.4 to 2.5 times the new
        // value.
        baseScale = scale
        scaleX = scale
        scaleY = scale
        sxyX = 0f; syyX = 0f; sxyY = 0f; syyY = 0f
    }

    /**
     * Pixels measured but not yet handed out; onImageShift adds to them, consume drains them and
     * clearPending zeroes them.
     */
    private var pendingX = 0f
    private var pendingY = 0f

    fun onGyro(timeNs: Long, wx: Float, wy: Float) {
        if (lastGyroNs != 0L) {
            val dt = (timeNs - lastGyroNs) / 1e9f
            // Steps going backwards or longer than 0.1 s are not integrated, so the angle holds
            // across gaps; the sample is still stored.
            if (dt in 0f..0.1f) {
                thetaX += wx * dt
                thetaY += wy * dt
            }
        }
        lastGyroNs = timeNs
        head = (head + 1) % BUFFER
        times[head] = timeNs
        angX[head] = thetaX
        angY[head] = thetaY
        if (size < BUFFER) size++
    }

    /**
     * Two samples are the minimum angleAt can interpolate between.
     */
    val hasGyro: Boolean get() = size > 1

    /**
     * Neuer Optisch-Fluss-Schritt von t0 bis t1 (ns).
     * (dx, dy): gemessene Bildverschiebung in Pixeln. Der vom Schwenk nicht
     * erklärte Rest kommt auf den offenen Posten, Verschiebung und Winkel
     * lernen den Skalierfaktor.
     */
    fun onImageShift(dx: Float, dy: Float, t0Ns: Long, t1Ns: Long) {
        val a0 = angleAt(t0Ns)
        val a1 = angleAt(t1Ns)
        // Both ends of the interval must lie within the buffered time span, or the whole shift
        // goes to pending.
        if (a0 != null && a1 != null) {
            val dThetaY = a1[1] - a0[1]
            val dThetaX = a1[0] - a0[0]
            // Schwenk in x schiebt die Spur in y,
            // Schwenk in y schiebt die Spur in x.
            val predX = scaleX * zoom * dThetaY
            val predY = scaleY * zoom * dThetaX
            pendingX += dx - predX
            pendingY += dy - predY
            // Lernen: der Winkel wird mit dem Zoom skaliert.
            learn(dx, zoom * dThetaY, horizontal = true)
            learn(dy, zoom * dThetaX, horizontal = false)
        } else {
            // Keine Winkeldaten: ganze Verschiebung auf den offenen Posten,
            // ohne zu lernen.
            pendingX += dx
            pendingY += dy
        }
    }

    private fun learn(shift: Float, angle: Float, horizontal: Boolean) {
        // Intervals with less rotation than MIN_LEARN_ANGLE are left out of the fit.
        if (abs(angle) < MIN_LEARN_ANGLE) return
        if (horizontal) {
            // Each step multiplies the old sums by 0.98, so an interval 35 steps back keeps about
            // 0.49 of its weight.
            sxyX = sxyX * FORGET + shift * angle
            syyX = syyX * FORGET + angle * angle
            if (syyX > MIN_LEARN_WEIGHT)
                // With baseScale 0.95 the fitted scale is kept between 0.38 and 2.375.
                scaleX = (sxyX / syyX).coerceIn(baseScale * 0.4f, baseScale * 2.5f)
        } else {
            sxyY = sxyY * FORGET + shift * angle
            syyY = syyY * FORGET + angle * angle
            if (syyY > MIN_LEARN_WEIGHT)
                scaleY = (sxyY / syyY).coerceIn(baseScale * 0.4f, baseScale * 2.5f)
        }
    }

    /**
     * Schreibt die anzuwendende Verschiebung (dx, dy) nach [out]: den
     * Schwenkanteil aus der Winkeländerung seit dem letzten Aufruf (um
     * [latencyNs] zurückversetzt abgelesen) plus einen mit [correctionTau]
     * abklingenden Teil des offenen Postens.
     */
    fun consume(nowNs: Long, out: FloatArray) {
        out[0] = 0f; out[1] = 0f
        // The first call gets dt 0 and releases nothing from pending; longer gaps are capped at
        // 0.1 s.
        val dt = if (lastConsumeNs == 0L) 0f else ((nowNs - lastConsumeNs) / 1e9f).coerceIn(0f, 0.1f)
        lastConsumeNs = nowNs

        // Reads the angle latencyNs in the past; if none is available, the old baseline is kept
        // and the next valid reading covers the whole span.
        val a = angleAt(nowNs - latencyNs)
        if (a != null) {
            if (lastAngleSet) {
                // Winkel y -> Spur in x, Winkel x -> Spur in y
                out[0] += scaleX * zoom * (a[1] - lastAngleY)
                out[1] += scaleY * zoom * (a[0] - lastAngleX)
            }
            lastAngleX = a[0]; lastAngleY = a[1]; lastAngleSet = true
        }

        // Example: dt 0.033 s with tau 0.12 gives k ≈ 0.24, so about a quarter of the pending
        // shift is released on this call.
        val k = 1f - exp(-dt / correctionTau)
        val rx = pendingX * k
        val ry = pendingY * k
        pendingX -= rx; pendingY -= ry
        out[0] += rx; out[1] += ry
    }

    /** Verwirft noch unverbuchte Korrekturen. */
    fun clearPending() {
        pendingX = 0f; pendingY = 0f
    }

    /**
     * Winkel zu Zeit [t], linear zwischen Samples; bis [MAX_EXTRAPOLATE_NS]
     * nach dem neuesten Sample gilt dessen Winkel.
     */
    private fun angleAt(t: Long): FloatArray? {
        if (size < 2) return null
        // Index des ältesten Eintrags
        val oldest = (head - size + 1 + BUFFER) % BUFFER
        if (t > times[head] + MAX_EXTRAPOLATE_NS) return null
        if (t < times[oldest]) return null
        // Between the newest sample and the extrapolation limit, the newest angle is held
        // unchanged.
        if (t >= times[head]) return floatArrayOf(angX[head], angY[head])
        // Walks backwards from the newest sample to the first pair whose earlier time is not after
        // t.
        var i = head
        for (k in 0 until size - 1) {
            val prev = (i - 1 + BUFFER) % BUFFER
            if (times[prev] <= t) {
                val span = (times[i] - times[prev]).toFloat()
                // Duplicate timestamps give a zero span, and then the earlier sample's angle is
                // used.
                val f = if (span > 0f) (t - times[prev]).toFloat() / span else 0f
                return floatArrayOf(
                    angX[prev] + (angX[i] - angX[prev]) * f,
                    angY[prev] + (angY[i] - angY[prev]) * f
                )
            }
            i = prev
        }
        return null
    }
}
