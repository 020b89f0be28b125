/*
 * Stand-in for MediaPipe tasks-vision, not the real library: the "model" of the stand-in object
 * detector. It uses no model file. It finds regions that are clearly darker than the frame's
 * median brightness. Pure logic on ARGB ints, no Android classes.
 */
package com.google.mediapipe.tasks.vision.objectdetector

import kotlin.math.max
import kotlin.math.min

/**
 * Finds dark regions that stand out from the frame's median brightness.
 *
 * Luma is (77 R + 150 G + 29 B) / 256. A pixel is dark when its luma is below
 * min(0.75 * median, median - [MIN_MARGIN]). The frame is averaged into cells of s x s pixels, so
 * that the longer side has at most [GRID_SIDE] cells. Dark cells are joined into 4-connected
 * regions. Each region's box is then tightened to the dark pixels in its cells and the cells
 * next to them. Regions smaller than [minArea] pixels are noise. Not thread-safe: the buffers are
 * reused, so one instance serves one thread.
 */
internal class DarkRegionFinder {

    /** A region in pixel coordinates; right and bottom are exclusive. */
    class Region(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        /** Number of dark pixels in the region. */
        val area: Int,
        /** How much the region stands out, 0..1. */
        val score: Float
    )

    private var luma = IntArray(0)
    private var cellSum = IntArray(0)
    private var cellCount = IntArray(0)
    private var dark = BooleanArray(0)
    private var labels = IntArray(0)
    private var queue = IntArray(0)

    /** Returns the regions of [pixels] (ARGB, [width] x [height]), largest first. */
    fun find(pixels: IntArray, width: Int, height: Int): List<Region> {
        val n = width * height
        if (width <= 0 || height <= 0 || pixels.size < n) return emptyList()
        if (luma.size < n) luma = IntArray(n)
        val hist = IntArray(256)
        for (i in 0 until n) {
            val c = pixels[i]
            val l = ((c shr 16 and 255) * 77 + (c shr 8 and 255) * 150 + (c and 255) * 29) shr 8
            luma[i] = l
            hist[l]++
        }
        val median = median(hist, n)
        val limit = min(median * DARK_FACTOR, median - MIN_MARGIN)
        // A frame darker than the margin has nothing that is clearly darker still.
        if (limit <= 0f) return emptyList()

        // Cell grid: s x s pixel blocks, the last row and column may be partial.
        val s = max(1, (max(width, height) + GRID_SIDE - 1) / GRID_SIDE)
        val gw = (width + s - 1) / s
        val gh = (height + s - 1) / s
        val cells = gw * gh
        if (cellSum.size < cells) {
            cellSum = IntArray(cells)
            cellCount = IntArray(cells)
            dark = BooleanArray(cells)
            labels = IntArray(cells)
            queue = IntArray(cells)
        }
        cellSum.fill(0, 0, cells)
        cellCount.fill(0, 0, cells)
        labels.fill(0, 0, cells)
        for (y in 0 until height) {
            val row = (y / s) * gw
            val offset = y * width
            for (cx in 0 until gw) {
                val x0 = cx * s
                val x1 = min(width, x0 + s)
                var sum = 0
                for (x in x0 until x1) sum += luma[offset + x]
                cellSum[row + cx] += sum
                cellCount[row + cx] += x1 - x0
            }
        }
        for (c in 0 until cells) dark[c] = cellSum[c] < limit * cellCount[c]

        val minArea = minArea(n)
        val regions = ArrayList<Region>()
        var label = 0
        for (start in 0 until cells) {
            if (!dark[start] || labels[start] != 0) continue
            label++
            // Breadth-first flood fill over the 4 neighbours.
            labels[start] = label
            queue[0] = start
            var head = 0
            var tail = 1
            var minX = gw
            var minY = gh
            var maxX = -1
            var maxY = -1
            while (head < tail) {
                val c = queue[head++]
                val cx = c % gw
                val cy = c / gw
                if (cx < minX) minX = cx
                if (cx > maxX) maxX = cx
                if (cy < minY) minY = cy
                if (cy > maxY) maxY = cy
                if (cx > 0 && dark[c - 1] && labels[c - 1] == 0) {
                    labels[c - 1] = label
                    queue[tail++] = c - 1
                }
                if (cx < gw - 1 && dark[c + 1] && labels[c + 1] == 0) {
                    labels[c + 1] = label
                    queue[tail++] = c + 1
                }
                if (cy > 0 && dark[c - gw] && labels[c - gw] == 0) {
                    labels[c - gw] = label
                    queue[tail++] = c - gw
                }
                if (cy < gh - 1 && dark[c + gw] && labels[c + gw] == 0) {
                    labels[c + gw] = label
                    queue[tail++] = c + gw
                }
            }
            // Skips obvious noise before the pixel pass: even if every pixel of the cells that
            // refine scans were dark, the region could not reach the minimum area.
            if ((maxX - minX + 3).toLong() * (maxY - minY + 3) * s * s < minArea) continue
            refine(label, minX, minY, maxX, maxY, s, gw, gh, width, height, limit, median, minArea)
                ?.let { regions.add(it) }
        }
        regions.sortByDescending { it.area }
        return regions
    }

    /**
     * Tightens a region to its dark pixels: those in its own cells and in unlabelled cells that
     * touch it (8 neighbours), which catches the partly covered cells along its outline.
     * Returns null for a region below [minArea].
     */
    private fun refine(
        label: Int,
        minCx: Int,
        minCy: Int,
        maxCx: Int,
        maxCy: Int,
        s: Int,
        gw: Int,
        gh: Int,
        width: Int,
        height: Int,
        limit: Float,
        median: Int,
        minArea: Float
    ): Region? {
        val x0 = max(0, (minCx - 1) * s)
        val x1 = min(width, (maxCx + 2) * s)
        val y0 = max(0, (minCy - 1) * s)
        val y1 = min(height, (maxCy + 2) * s)
        var left = width
        var top = height
        var right = -1
        var bottom = -1
        var count = 0
        var sum = 0L
        for (y in y0 until y1) {
            val cy = y / s
            val offset = y * width
            for (x in x0 until x1) {
                val l = luma[offset + x]
                if (l >= limit) continue
                val cx = x / s
                val own = labels[cy * gw + cx]
                if (own != label && (own != 0 || !touches(label, cx, cy, gw, gh))) continue
                count++
                sum += l
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y
            }
        }
        if (count < minArea) return null
        val mean = sum.toFloat() / count
        return Region(left, top, right + 1, bottom + 1, count, score(mean, median, count, width * height, minArea))
    }

    /** Whether one of the 8 cells around (cx, cy) carries [label]. */
    private fun touches(label: Int, cx: Int, cy: Int, gw: Int, gh: Int): Boolean {
        for (ny in max(0, cy - 1)..min(gh - 1, cy + 1)) {
            for (nx in max(0, cx - 1)..min(gw - 1, cx + 1)) {
                if (labels[ny * gw + nx] == label) return true
            }
        }
        return false
    }

    companion object {
        /** Longest side of the cell grid. */
        const val GRID_SIDE = 160
        /** A dark pixel is below this share of the median luma ... */
        const val DARK_FACTOR = 0.75f
        /** ... and at least this many luma levels below it. */
        const val MIN_MARGIN = 16f
        /** Smallest object in pixels, whatever the frame size. */
        const val MIN_PIXELS = 24f
        /** Smallest object as a share of the frame. */
        const val MIN_AREA_FRACTION = 0.0003f
        /** Relative contrast that scores 0 and the one that scores 1. */
        const val CONTRAST_ZERO = 0.15f
        const val CONTRAST_FULL = 0.7f
        /** Regions above this share of the frame lose score, down to 0 at [AREA_NONE]. */
        const val AREA_FULL = 0.2f
        const val AREA_NONE = 0.45f
        /** Score factor of a region of the minimum size; it rises to 1 at four times that size. */
        const val SMALL_FACTOR = 0.6f

        /** Smallest region in pixels for a frame of [pixels] pixels. */
        fun minArea(pixels: Int): Float = max(MIN_PIXELS, MIN_AREA_FRACTION * pixels)

        /** Lowest level at which the running count reaches half of [n]. */
        fun median(hist: IntArray, n: Int): Int {
            var acc = 0
            for (i in 0 until 256) {
                acc += hist[i]
                if (2 * acc >= n) return i
            }
            return 255
        }

        /**
         * Score 0..1 of a region with mean luma [mean] and [area] pixels. The relative contrast
         * (median - mean) / median maps linearly from [CONTRAST_ZERO] (0) to [CONTRAST_FULL]
         * (1). Example: a region of mean 40 on a median of 200 has contrast 0.8 and a full
         * contrast score. Small regions are weighted down to [SMALL_FACTOR]. Regions that cover
         * much of the frame are weighted down too, because they are background rather than an
         * object.
         */
        fun score(mean: Float, median: Int, area: Int, frame: Int, minArea: Float): Float {
            val contrast = (median - mean) / max(median, 1)
            val contrastScore = ((contrast - CONTRAST_ZERO) / (CONTRAST_FULL - CONTRAST_ZERO)).coerceIn(0f, 1f)
            val small = SMALL_FACTOR + (1f - SMALL_FACTOR) * ((area - minArea) / (3f * minArea)).coerceIn(0f, 1f)
            val share = area.toFloat() / frame
            val large = ((AREA_NONE - share) / (AREA_NONE - AREA_FULL)).coerceIn(0f, 1f)
            return contrastScore * small * large
        }
    }
}
