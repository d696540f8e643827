/*
 * Graph vertex carrying Dijkstra working state; clearCache resets mark, distance and predecessor
 * but keeps the identifier and neighbour edges.
 */
package tw.com.renritia.sdk.player.extension

open class DijkstraVertex(
    var isMark: Boolean = false,
    var identifier: String = "nil",
    var disFromStart: Float = Float.MAX_VALUE,
    val neighbors: MutableSet<Pair<DijkstraVertex, Float>> = mutableSetOf(),
    var prevVertex: DijkstraVertex? = null
) {
    fun clearCache() {
        isMark = false
        disFromStart = Float.MAX_VALUE
        prevVertex = null
    }
}
