/*
 * Groups three lists returned together: streaming rooms, related links and destinations.
 */
package tw.com.renritia.sdk.player.model

data class Recommendations(
        val streaming_rooms: List<StreamingRoom>,
        val related_links: List<RelatedLink>,
        val destinations: List<Destination>
)
