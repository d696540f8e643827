/*
 * A graph vertex with a 3D position. Each neighbor is stored with its straight-line distance as
 * the edge weight, which PathFinder and Dijkstra use.
 */
package tw.com.renritia.sdk.player.extension

import com.google.ar.sceneform.math.Vector3

class PathNode(var position: Vector3 = Vector3.zero()) : DijkstraVertex(),
    Comparable<PathNode> {

    constructor(name: String, position: Vector3) : this() {
        identifier = name
        this.position = position
    }

    /**
     * Skips a node whose identifier is already listed, so repeated links between the same pair add
     * only one edge.
     */
    fun addNeighbor(node: PathNode) {
        neighbors.firstOrNull { it.first.identifier == node.identifier } ?: neighbors.add(
            Pair(
                node,
                distance(node)
            )
        )
    }

    fun distance(node: PathNode): Float {
        return Vector3.subtract(position, node.position).length()
    }

    fun distance(node: Vector3): Float {
        return Vector3.subtract(position, node).length()
    }

    /**
     * Returns 0 only when the positions match and -1 otherwise.
     */
    override fun compareTo(other: PathNode): Int {
        return if (Vector3.equals(position, other.position)) 0 else -1
    }

    override fun toString(): String {
        return "{name=>$identifier,position=>${position},isMark=>${isMark}}\n"
    }
}
