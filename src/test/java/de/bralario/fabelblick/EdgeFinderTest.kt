package de.bralario.fabelblick

import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** EdgeFinder on 60 x 60 luma images, searched around (30, 30) with halfW 20, halfH 10. */
class EdgeFinderTest {
    private val w = 60
    private val h = 60
    private val finder = EdgeFinder()

    private fun image(value: (x: Int, y: Int) -> Int) = IntArray(w * h) { value(it % w, it / w) }

    @Test
    fun slantedStepIsFoundWithItsSlopeAndStrength() {
        // Dark 50 above, bright 150 below a line through (30, 30.5) falling 0.2 rows per pixel: at
        // x = 30 the first bright row is 31.
        val luma = image { x, y -> if (y + 0.5 > 30.5 + 0.2 * (x - 30)) 150 else 50 }
        val edge = finder.find(luma, w, h, 30, 30, 20, 10)
        assertNotNull(edge)
        // Row 30 (nearest cy of the two rows that straddle the step) plus 0.5.
        assertEquals(30.5f, edge!!.y, 1e-4f)
        assertEquals(0.2f, edge.slope, 1e-4f)
        // Two rows of difference 100 summed, halved: 100.
        assertEquals(100f, edge.strength, 1e-3f)

        assertNull("a flat image has no edge", finder.find(IntArray(w * h) { 90 }, w, h, 30, 30, 20, 10))
    }

    @Test
    fun candidatesAreThinnedToFourRowsAndAcceptedOnesComeFirst() {
        // A weak full-width step (+10 below row 23): accepted, strength 10. A strong step (+100 below
        // row 38) in columns 10..24 only: 15 of 41 columns, coverage under 0.5, rejected, yet
        // scoring higher.
        val luma = image { x, y -> 50 + (if (y >= 23) 10 else 0) + (if (y >= 38 && x <= 24) 100 else 0) }
        val all = finder.candidates(luma, w, h, 30, 30, 20, 10, maxCount = 50)
        for (a in all) for (b in all) if (a !== b) assertTrue("$a vs $b", abs(a.y - b.y) >= 4f)
        val firstRejected = all.indexOfFirst { !it.accepted }
        assertTrue(firstRejected > 0)
        assertTrue("accepted first", all.drop(firstRejected).none { it.accepted })
        assertTrue("a rejected line outscores an accepted one",
            all.filter { !it.accepted }.maxOf { it.score } > all.filter { it.accepted }.minOf { it.score })

        val two = finder.candidates(luma, w, h, 30, 30, 20, 10, maxCount = 2)
        assertEquals(2, two.size)
        assertEquals(23.5f, two[0].y, 1e-4f)  // row 23 is nearer cy than row 22
        assertEquals(0f, two[0].slope, 1e-4f)
        assertTrue(two[0].accepted)
        assertEquals(37.5f, two[1].y, 1e-4f)
        assertTrue(!two[1].accepted)
        assertTrue(finder.candidates(luma, w, h, 30, 30, 20, 10, acceptedOnly = true).all { it.accepted })
    }

    @Test
    fun standingEdgeIsTheTopmostOfTheAcceptedNearBestOnes() {
        fun c(y: Float, score: Float, accepted: Boolean = true) =
            EdgeFinder.Candidate(y, 0f, 10f, 1f, 1f, score, accepted)
        // Best 10: every accepted one from 6 qualifies; the rejected one above does not count.
        val pick = c(30f, 6f)
        assertEquals(pick, EdgeFinder.standingEdge(listOf(c(40f, 10f), pick, c(20f, 5.9f), c(10f, 20f, false))))
        assertNull(EdgeFinder.standingEdge(listOf(c(10f, 20f, false))))

        // In an image: a step of 70 below row 26 above a stronger one of 100 below row 36 (scores
        // about 63 and 88): find stands on the upper one.
        val luma = image { _, y -> if (y >= 36) 220 else if (y >= 26) 120 else 50 }
        assertEquals(26.5f, finder.find(luma, w, h, 30, 30, 20, 10)!!.y, 1e-4f)
    }
}
