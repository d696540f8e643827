/*
 * Builds an undirected navigation graph from a Navigation map and finds a shortest route over it.
 * load must run first: it merges path endpoints into shared PathNode vertices and renames vertices
 * at mark locations. buildRoute then attaches a temporary start vertex and hands the vertex set to
 * Dijkstra.
 */
package tw.com.renritia.sdk.player.extension

import com.google.ar.sceneform.math.Vector3
import tw.com.renritia.sdk.player.model.Navigation
import tw.com.renritia.sdk.player.model.Path

class PathFinder {
    private var linePaths: List<Path>? = null
    var vertices = mutableSetOf<PathNode>()

    /**
     * Endpoints at matching positions become one vertex, and each new vertex gets the next numeric
     * identifier. countIndex advances only when a node was just created, so a path that reuses
     * both of its endpoints uses no number.
     */
    fun load(map: Navigation) {
        this.linePaths = map.paths
        var countIndex = 0
        map.paths.forEach { v ->
            val fromPos = Vector3(v.fx, v.fy, v.fz)
            val toPos = Vector3(v.tx, v.ty, v.tz)
            val fromNode = vertices.firstOrNull { Vector3.equals(it.position, fromPos) }
                ?: PathNode(countIndex.toString(), fromPos).also { vertices.add(it) }
            if (fromNode.identifier.toInt() == countIndex) countIndex++
            val toNode = vertices.firstOrNull { Vector3.equals(it.position, toPos) }
                ?: PathNode(countIndex.toString(), toPos).also { vertices.add(it) }
            if (toNode.identifier.toInt() == countIndex) countIndex++
            fromNode.addNeighbor(toNode)
            toNode.addNeighbor(fromNode)
        }

        // A mark with no vertex at its location is ignored.
        map.marks.forEach { mark ->
            vertices.firstOrNull { Vector3.equals(it.position, mark.location) }?.apply {
                this.identifier = mark.name
            }
        }
    }


    /**
     * Returns null when no vertex has the identifier dest or there are no vertices. The start
     * vertex is removed again after the search, so vertices ends up as it was.
     */
    fun buildRoute(startPos: Vector3, dest: String?): List<PathNode>? {
        val destNode = vertices.firstOrNull { it.identifier == dest } ?: return null
        var dis = 0f
        var closeNode: PathNode? = null
        dis = Float.MAX_VALUE
        vertices.forEach {
            val d = it.distance(startPos)
            if (d < dis) {
                dis = d
                closeNode = it
            }
        }
        dis = Float.MAX_VALUE

        // Temporary start vertex linked to the closest vertex and its neighbors
        val startNode = PathNode("Start", startPos).apply {
            // Linking to the closest vertex's neighbors as well gives the start direct edges past
            // that vertex.
            addNeighbor(closeNode ?: return null)
            closeNode?.neighbors?.forEach {
                addNeighbor(it.first as PathNode)
            }
        }
        vertices.add(startNode)
        return findRoute(startNode, destNode).also {
            vertices.remove(startNode)
        }
    }

    /**
     * Runs Dijkstra on a copy of the vertex set, then maps each returned node back to the vertex
     * with the same identifier; any unmatched identifier makes the whole result null.
     */
    private fun findRoute(from: PathNode, to: PathNode): List<PathNode>? {
        val d = Dijkstra(vertices.toMutableSet())
        val routeResult = mutableListOf<PathNode>()
        val result = d.findShortestPaths(from, to)
        result.first.forEach {
            vertices.firstOrNull { find -> find.identifier == it.identifier }.let { node ->
                routeResult.add(node ?: return null)
            }
        }
        return routeResult
    }

}
