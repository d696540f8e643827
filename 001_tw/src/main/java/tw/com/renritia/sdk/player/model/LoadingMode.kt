/*
 * Gives each loading state a fixed integer code.
 */
package tw.com.renritia.sdk.player.model

enum class LoadingMode(val type: Int) {
    LOAD_FROM_CACHE(1),
    LOAD_FROM_URL(2),
    LOAD_COMPLETE(3),
    LOAD_FAIL(4);

    companion object {
        /**
         * Returns null when type is null or matches no code, as with fromInt(5).
         */
        @JvmStatic
        fun fromInt(type: Int?) = values().firstOrNull { it.type == type }
    }

}
