/*
 * Maps integer game-type codes to named types.
 */
package tw.com.renritia.sdk.player.model

enum class GameTypeEnum(private val type: Int) {
    Collector(1),
    GroupCollector(2),
    Coin(3),
    Voucher(4),
    Empty(5);

    fun getType() = type

    companion object {
        /**
         * A null or unmatched code, such as 6, gives null.
         */
        @JvmStatic
        fun fromInt(type: Int?) = values().firstOrNull { type?.equals(it.getType()) == true }
    }
}
