/*
 * Measures route lengths on the horizontal plane and formats Sceneform quaternions, vectors and
 * floats as short strings. The distance helpers all go through subtractIgnoreY, so height
 * differences never add to a length, and the formatters build on Float.format.
 */
package tw.com.renritia.sdk.player.extension

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import java.text.DecimalFormat

/**
 * Sums the segments from node nowIndex to the last node, then adds the gap from startPosition to
 * node nowIndex. For example, nodes at x=0, 3 and 7 with nowIndex 1 and a start at x=2 give 4 + 1
 * = 5. With two or more nodes, nowIndex must be a valid index.
 */
fun List<Node>.calculateRemainDistance(startPosition: Vector3?, nowIndex: Int): Float {
    var dis = 0f
    if (startPosition != null && this.isNotEmpty()) {
        if (this.size == 1) {
            dis += subtractIgnoreY(startPosition, this[0].worldPosition).length()
        } else {
            this.forEachIndexed { index, node ->
                if (index + 2 <= this.size && index >= nowIndex) {
                    dis += subtractIgnoreY(this[index + 1].worldPosition, node.worldPosition).length()
                }
            }
            dis += subtractIgnoreY(startPosition, this[nowIndex].worldPosition).length()
        }
    }
    return dis
}

/**
 * Adds up the route from startPosition to the first point and on along consecutive points; a null
 * start or an empty list gives 0.
 */
fun List<Vector3>.calculateTotalDistance(startPosition: Vector3?): Float {
    var dis = 0f
    if (startPosition != null && this.isNotEmpty()) {
        if (this.size == 1) {
            dis += subtractIgnoreY(startPosition, this[0]).length()
        } else {
            this.forEachIndexed { index, node ->
                dis += subtractIgnoreY(node, if (index == 0) startPosition else this[index - 1]).length()
            }
        }
    }
    return dis
}

/**
 * A null on either side yields a zero vector, so that pair adds 0 to any length.
 */
fun subtractIgnoreY(lhs: Vector3?, rhs: Vector3?): Vector3 {
    return if (lhs != null && rhs != null) {
        Vector3(lhs.x - rhs.x, 0f, lhs.z - rhs.z)
    } else {
        Vector3()
    }
}

fun Quaternion.formatOut(format: String = "#.##"): String {
    return "[x=${x.format(format)},y=${y.format(format)},z=${z.format(format)},w=${w.format(format)}]"
}

fun Vector3.formatOut(format: String = "#.##"): String {
    return "[x=${x.format(format)},y=${y.format(format)},z=${z.format(format)}]"
}

fun Float.format(format: String = "#.##"): String {
    return DecimalFormat(format).format(this)
}
