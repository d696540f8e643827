/*
 * Maps the integer type codes of AR events to named constants.
 */
package tw.com.renritia.sdk.player.model

enum class ArEventEnum(val type: Int) {
    TOUCH(1),
    PINCH(2),
    PAN(3),
    LONG_PRESS(4),
    LOCATION(5),
    LOOK_AT(6),
    REPEAT_FOREVER(7),
    CRON_TRIGGER(8),
    SCENE_START(9),
    PROXIMITY_ENTER(10),
    PROXIMITY_LEAVE(11),
    PERIOD_TRIGGER(12);

    companion object {
        @JvmStatic
        fun fromInt(type: Int?): ArEventEnum? {
            return ArEventEnum.entries.find {
                type?.let { _type -> it.type == _type }
                    ?: false
            }
        }
    }
}
