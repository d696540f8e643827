/*
 * Maps integer action codes to named AR actions and looks them up from raw numbers. The codes have
 * gaps: 29–32, 41 and 44–107 have no constant.
 */
package tw.com.renritia.sdk.player.model

/**
 * type is the value each constant is matched against, so it must stay unique; the lookup returns
 * the first match.
 */
enum class ArActionEnum(val type: Int) {

    DISPLAY_SHOP(1),

    DISPLAY_2D_VIEW(2),

    MOVE(3),

    ROTATE(4),

    DISPLAY_IMAGE_OR_VIDEO(5),

    PLAY_VIDEO(6),

    SHOW_HIDDEN_NODE(7),

    OPEN_WEB(8),

    HIDDEN_NODE(9),

    ANIMATE_SPEED(10),

    ANIMATE_CONTROL(11),

    ANIMATE_REPEAT_COUNT(12),

    ROTATE_BY(13),

    WAIT(14),

    SCALE(15),

    FADE_IN(16),

    FADE_OUT(17),

    FADE_OPACITY_BY(18),

    FADE_OPACITY_TO(19),

    RECT_MOVE(20),

    CURVE_MOVE(21),

    MOVE_TO_FACE(22),

    PLAY_AUDIO(23),

    PLAY_IMPACT_FEEDBACK(24),

    SWITCH_SCENE(25),

    UI_ACTION(26),

    GAME(27),
    MOVE_TO(28),

    AIM(33),

    STOP_ANIMATION(34),

    DISABLE_NODE(35),

    ENABLE_NODE(36),

    Panorama(37),

    Remove(38),

    AI_BOT(39),

    RETURN_SCENE(40),

    START_NAVIGATION(42),

    STOP_NAVIGATION(43),

    OPEN_WEB_INFO_PANORAMA(108),

    GET_VOUCHER(109),

    SHOW_PHOTO_FRAME(110);

    companion object {
        /**
         * 依數值取得對應的enum，找不到或為null時回傳null
         */
        @JvmStatic
        fun fromInt(type: Int?): ArActionEnum? {
            // Scans every constant in order: fromInt(5) gives DISPLAY_IMAGE_OR_VIDEO, and
            // fromInt(30) matches nothing and yields null.
            return ArActionEnum.values().firstOrNull { type != null && it.type == type }
        }
    }

}
