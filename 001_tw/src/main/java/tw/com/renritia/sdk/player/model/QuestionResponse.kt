/*
 * Carries a question, its AI response text and related ids; only language is typed as nullable.
 */
package tw.com.renritia.sdk.player.model

data class QuestionResponse(
        val id: Int,
        val ai_response_text: String,
        val question: String,
        val prompt_id: Int,
        val session_id: String,
        val language: String?
)
