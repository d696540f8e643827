/*
 * One link entry with its URL, a description and a thumbnail URL.
 */
package tw.com.renritia.sdk.player.model

data class RelatedLink(
        val url: String,
        val description: String,
        val thumbnail_url: String
)
