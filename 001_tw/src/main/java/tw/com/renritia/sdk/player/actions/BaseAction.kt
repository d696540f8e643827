/*
 * Base for actions that act on a scene node and report when they finish. A subclass's execute()
 * usually launches work in actionScope and ends by calling done(). done() sets isDone and passes a
 * Unit through a rendezvous channel to the caller suspended in waitForCompletion(). target()
 * resolves the affected node once and caches it.
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.ar.SceneFormContext
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode

abstract class BaseAction(
    private val registeredNode: ArBaseNode,
    val action: ArActionModel
) {

    protected val actionScope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Main)

    /**
     * Because the channel is a rendezvous, done() suspends until a waitForCompletion() call
     * receives, so each done() needs exactly one receiver.
     */
    private val doneChannel: Channel<Unit> = Channel(Channel.RENDEZVOUS)

    var targetNode: ArBaseNode? = null

    var isDone: Boolean = false

    suspend fun waitForCompletion() {
        doneChannel.receive()
    }

    protected suspend fun done() {
        isDone = true
        doneChannel.send(Unit)
    }

    fun target(): ArBaseNode {
        // A target id that matches a scene node wins. A missing id, or one with no matching node,
        // falls back to the registered node. Later scene changes are not seen once the node is
        // cached.
        targetNode = if (targetNode == null) {
            val targetId = action.targetObjectId()
            if (targetId != null) {
                nodeOf(targetId) ?: registeredNode
            } else {
                registeredNode
            }
        } else {
            targetNode!!
        }
        return targetNode!!
    }

    protected suspend fun runInMainThread(task: Runnable, markDone: Boolean = true) {
        MainScope().launch {
            // delayTime is in seconds, so 1.5 becomes a 1500 ms delay. Zero or negative values
            // skip the delay.
            if (action.delayTime() > 0) {
                val delayMs = (action.delayTime() * 1000).toLong()
                delay(delayMs)
            }
            task.run()
            if (markDone) {
                done()
            }
        }
    }

    abstract suspend fun execute()


    private fun nodeOf(id: Int): ArBaseNode? {
        return SceneFormContext.sharedInstance.findLiGNode(id)
    }
}
