/*
 * Finds a shortest path between two vertices with Dijkstra's algorithm, keeping all working state
 * on the shared vertex objects. findShortestPaths resets that state, repeatedly settles the
 * nearest unsettled vertex through the relaxation helper, then follows predecessor links back from
 * the target.
 */
package tw.com.renritia.sdk.player.extension

/**
 * Shortest path search over the graph G = (V,E) given by [graphVertices].
 * Each vertex keeps its current distance from the start in disFromStart.
 */
class Dijkstra(private val graphVertices: Set<DijkstraVertex>) {
    //Cache clean work
    private fun clearCache() {
        graphVertices.forEach { it.clearCache() }
    }

    private fun findConnectionThenUpdateCalcList(neighbors: Set<Pair<DijkstraVertex, Float>>, point: DijkstraVertex) {
        for (item in neighbors) {
            if (!item.first.isMark) {
                // Relaxes only unsettled neighbours, and only on a strictly shorter route: a point
                // at 2 over an edge of 3 turns a neighbour's 6 into 5, with that point as
                // predecessor.
                if (item.second + point.disFromStart < item.first.disFromStart) {
                    //Shorter distance found
                    item.first.disFromStart = point.disFromStart + item.second
                    //Previous vertex
                    item.first.prevVertex = point
                }
            }
        }
    }

    /**
     * Solving the shortest distance from [from] to [to]
     * @return the vertices along the path (without [from]) and the distance
     */
    fun findShortestPaths(from: DijkstraVertex, to: DijkstraVertex): Pair<List<DijkstraVertex>, Float> {
        clearCache()
        from.disFromStart = 0F
        from.isMark = true
        findConnectionThenUpdateCalcList(from.neighbors, from)
        var countTimes = 0
        // Ends when the target or every vertex is settled; an unreachable vertex still gets
        // settled at Float.MAX_VALUE.
        while (graphVertices.any { !it.isMark } && !to.isMark) {
            countTimes++
            graphVertices.filter { !it.isMark }.minByOrNull { item -> item.disFromStart }?.let {
                it.isMark = true
                findConnectionThenUpdateCalcList(it.neighbors, it)
            }
        }
        var current = to
        val history: MutableList<DijkstraVertex> = mutableListOf()
        while (current != from) {
            history.add(current)
            // A null predecessor ends the walk, so an unreached target yields a list holding only
            // itself.
            val next = graphVertices.find { it.identifier == current.identifier }?.prevVertex
            next?.run { current = this } ?: break
        }
        history.reverse()
        return Pair<List<DijkstraVertex>, Float>(history, to.disFromStart)
    }
}
