/*
 * Runs a voice question on the main thread. It records speech using the target node's context and
 * sends the recognized text, with the action's prompt id, to a bot API. The reply goes to the
 * shared scene context's listener, and its first answer is spoken aloud. A recommend node, looked
 * up by id, is filled from the reply and enabled only when at least one recommendation list is
 * non-empty.
 */
package tw.com.renritia.sdk.player.actions

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.renritia.sdk.player.ar.SceneFormContext
import tw.com.renritia.sdk.player.model.ArActionModel
import tw.com.renritia.sdk.player.nodes.ArBaseNode
import tw.com.renritia.sdk.player.nodes.ArRecommendNode
import tw.com.renritia.sdk.player.util.AudioUtils

class AudioRecorderAction(
    node: ArBaseNode,
    action: ArActionModel
) : BaseAction(node, action) {
    override suspend fun execute() {
        actionScope.launch(Dispatchers.Main) {
            // A missing prompt or recommend id becomes 0.
            val promptId = action.promptId() ?: 0
            val recommendId = action.recommendObjId() ?: 0

            // If the target has no context, no speech work starts, but the action still completes.
            target().context?.let { context: Context ->
                AudioUtils.recognizeSpeech(context) { speechText ->
                    AudioUtils.callBotApi(
                        speechText,
                        promptId,
                    ) { response ->
                        SceneFormContext.sharedInstance.botResponseListener?.invoke(response)
                        response.data.firstOrNull()?.let { firstQuestionResponse ->
                            AudioUtils.textToSpeech(
                                firstQuestionResponse.ai_response_text,
                                context
                            )
                        }

                        (SceneFormContext.sharedInstance.findLiGNode(recommendId) as? ArRecommendNode)?.let { node ->
                            if (response.recommendations.streaming_rooms.isNotEmpty() ||
                                response.recommendations.related_links.isNotEmpty() ||
                                response.recommendations.destinations.isNotEmpty()) {

                                node.updateWithQuestionResponse(response)
                                CoroutineScope(Dispatchers.Main).launch {
                                    node.isEnabled = true
                                }
                            }
                        }
                    }
                }
            }
            // Completion is signalled as soon as recognizeSpeech returns, whether or not its
            // callbacks have fired yet.
            done()
        }
    }
}
