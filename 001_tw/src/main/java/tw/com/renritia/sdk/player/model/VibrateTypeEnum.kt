/*
 * Maps integer codes 0 to 3 to vibration kinds; fromInt scans the values and returns null for a
 * null or unknown code such as 5.
 */
package tw.com.renritia.sdk.player.model

enum class VibrateTypeEnum(val type: Int) {
    SYSTEM(0), LIGHT(1), HEAVY(2), RIGID(3);

    companion object {
        @JvmStatic
        fun fromInt(type: Int?): VibrateTypeEnum? {
            for (v in values()) if (type != null && v.type == type) return v
            return null
        }
    }
}
