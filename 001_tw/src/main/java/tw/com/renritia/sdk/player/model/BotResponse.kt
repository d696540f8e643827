/*
 * Holds a bot reply: a list of answer entries plus their recommendations.
 */
package tw.com.renritia.sdk.player.model

data class BotResponse(val data: List<QuestionResponse>, val recommendations: Recommendations)
