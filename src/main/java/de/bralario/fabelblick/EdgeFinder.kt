/*
 * Searches a window of a luma image for a near-horizontal brightness step under a point. Each of
 * seven slopes and each row offset is scored from a vertical gradient taken along a slanted line.
 * candidates() ranks and thins these lines, and standingEdge() then picks the topmost one among
 * the near-best accepted lines. find() combines both and returns only the edge's position, slope
 * and strength.
 */
package de.bralario.fabelblick

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Findet die Fußkante, auf der die Figur stehen soll: eine deutliche,
 * annähernd waagrechte Hell-Dunkel-Kante im Luma-Bild um (cx, cy).
 * Geprüft werden sieben Neigungen zwischen -[maxSlope] und +[maxSlope]
 * (Zeilen je Pixel).
 */
class EdgeFinder(
    private val maxSlope: Float = 0.3f,
    private val minStrength: Float = 8f,
    private val minCoherence: Float = 0.65f,
    private val minCoverage: Float = 0.5f
) {
    /**
     * Beste Standkante im Suchfenster; null, wenn keine Kante alle
     * Schwellen erfüllt.
     */
    fun find(
        luma: IntArray, w: Int, h: Int,
        cx: Int, cy: Int, halfW: Int, halfH: Int
    ): Edge? =
        standingEdge(candidates(luma, w, h, cx, cy, halfW, halfH, acceptedOnly = true))
            ?.let { Edge(it.y, it.slope, it.strength) }

    /**
     * Kantenkandidaten im Suchfenster: angenommene Kanten (über allen
     * Schwellen) vor verworfenen, dann nach Punktzahl; höchstens [maxCount],
     * jeweils mindestens vier Zeilen auseinander. Die Punktzahl ist
     * Stärke × Kohärenz × Abdeckung, gedämpft nach Abstand zu [cy] und
     * nach Neigung.
     */
    fun candidates(
        luma: IntArray, w: Int, h: Int,
        cx: Int, cy: Int, halfW: Int, halfH: Int,
        maxCount: Int = 5,
        acceptedOnly: Boolean = false
    ): List<Candidate> {
        val lo = (cx - halfW).coerceAtLeast(0)
        val hi = (cx + halfW).coerceAtMost(w - 1)
        // A window clipped to fewer than four columns gives no candidates.
        if (hi - lo + 1 < 4) return emptyList()
        val slopeSteps = 7
        val all = ArrayList<Candidate>()
        for (si in 0 until slopeSteps) {
            // With maxSlope 0.3 the seven slopes are -0.3, -0.2, -0.1, 0, 0.1, 0.2 and 0.3 rows
            // per pixel.
            val slope = -maxSlope + 2f * maxSlope * si / (slopeSteps - 1)
            for (y0 in (cy - halfH)..(cy + halfH)) {
                var sum = 0f
                var absSum = 0f
                var cols = 0
                var pos = 0
                var neg = 0
                for (x in lo..hi) {
                    val y = (y0 + (x - cx) * slope).roundToInt()
                    // Rows 2 to h-3 keep the y±2 reads inside the image; columns outside this band
                    // are left out.
                    if (y < 2 || y > h - 3) continue
                    // Two rows below minus two rows above, so g is positive when the image gets
                    // brighter downward.
                    val g = luma[(y + 1) * w + x] + luma[(y + 2) * w + x] -
                        luma[(y - 1) * w + x] - luma[(y - 2) * w + x]
                    sum += g
                    absSum += abs(g)
                    cols++
                    if (g >= minStrength) pos++ else if (g <= -minStrength) neg++
                }
                // At least three quarters of the window's columns must fall inside the image, for
                // example 30 of 40.
                if (cols < (hi - lo + 1) * 3 / 4 || absSum <= 0f) continue
                // The sum covers two row pairs, hence the division by 2.
                val strength = abs(sum) / cols / 2f // mittlerer Unterschied über zwei Reihen
                // Lines weaker than 40 % of minStrength (3.2 with the default 8) are dropped even
                // from the rejected list.
                if (strength < minStrength * 0.4f) continue
                // Coherence is 1 when all columns change in the same direction and falls toward 0
                // when they cancel out.
                val coherence = abs(sum) / absSum
                val coverage = maxOf(pos, neg).toFloat() / cols
                val accepted = strength >= minStrength &&
                    coherence >= minCoherence &&
                    coverage >= minCoverage
                if (acceptedOnly && !accepted) continue
                // Leichte Bevorzugung von Zeilen nahe cy und von flachen Neigungen.
                val distance = abs(y0 - cy).toFloat() / halfH.coerceAtLeast(1)
                // A row halfH away keeps 75 % of its score, and a line at ±maxSlope keeps 70 %.
                val score = strength * coherence * coverage * (1f - 0.25f * distance) *
                    (1f - abs(slope) * 0.3f / maxSlope)
                all.add(Candidate(y0 + 0.5f, slope, strength, coherence, coverage, score, accepted))
            }
        }
        // Angenommene Kandidaten zuerst, dann nach Punktzahl.
        all.sortWith(compareByDescending<Candidate> { it.accepted }
            .thenByDescending { it.score })
        val picked = ArrayList<Candidate>()
        for (c in all) {
            if (picked.size >= maxCount) break
            // Greedy thinning: a candidate is kept only if it is at least 4 rows from every line
            // already picked, so the higher-ranked line wins.
            if (picked.none { abs(it.y - c.y) < 4f }) picked.add(c)
        }
        return picked
    }

    /** Eine gefundene Hell-Dunkel-Sprungkante in Frame-Koordinaten. */
    data class Edge(val y: Float, val slope: Float, val strength: Float)

    /**
     * Eine bewertete Kantenkandidatin für die Fußpunkterkennung.
     *
     * `y` ist die Zeile der Kante bei `cx`. `score` bestimmt die
     * Reihenfolge der Kandidaten.
     */
    data class Candidate(
        val y: Float,
        val slope: Float,
        val strength: Float,
        val coherence: Float,
        val coverage: Float,
        val score: Float,
        val accepted: Boolean
    )

    companion object {
        /** Anteil an der besten Punktzahl, ab dem eine Kante als gleichwertig gilt. */
        private const val GOOD_FRACTION = 0.6f

        /**
         * Unter den angenommenen Kandidaten mit mindestens [GOOD_FRACTION]
         * der besten Punktzahl die oberste (kleinstes y); null, wenn keiner
         * angenommen ist.
         */
        fun standingEdge(candidates: List<Candidate>): Candidate? {
            val accepted = candidates.filter { it.accepted }
            val best = accepted.maxOfOrNull { it.score } ?: return null
            // For example, with a best score of 10 every accepted candidate scoring at least 6
            // qualifies, and the one with the smallest y wins.
            return accepted.filter { it.score >= best * GOOD_FRACTION }.minByOrNull { it.y }
        }
    }
}
