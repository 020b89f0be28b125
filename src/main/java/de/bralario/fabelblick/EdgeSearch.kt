package de.bralario.fabelblick

/**
 * The raw search result: the [query] plus every [candidates] fit.
 */
data class EdgeSearch(
    val query: EdgeQuery,
    val candidates: List<EdgeFinder.Candidate>,
    val imageWidth: Int,
    val imageHeight: Int,
) {
    /** The standing edge among the candidates. */
    val best: EdgeFinder.Candidate? get() = EdgeFinder.standingEdge(candidates)
}
