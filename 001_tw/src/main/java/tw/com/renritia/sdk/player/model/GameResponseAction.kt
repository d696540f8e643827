/*
 * Maps the integer action codes of a game response to named actions.
 */
package tw.com.renritia.sdk.player.model

enum class GameResponseAction(private val type: Int) {
    NO_ACTION(1),
    CUSTOM_ACTION(2),
    VOUCHER(3),
    COIN_ACTION(4),
    FW_COIN_ACTION(5),
    FW_VOUCHER_ACTION(6),
    FW_LOTTERY_ACTION(7),
    FW_POOL_ACTION(8),
    HALLOWEEN_ACTION(101);

    fun getType() = type

    companion object {
        /**
         * Returns the entry whose code equals type, or null for a null or unknown code. For
         * example, 101 gives HALLOWEEN_ACTION.
         */
        @JvmStatic
        fun fromInt(type: Int?) = values().firstOrNull { type?.equals(it.getType()) == true }
    }
}
