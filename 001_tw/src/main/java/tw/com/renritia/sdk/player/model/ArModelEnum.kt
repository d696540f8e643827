/*
 * Maps integer type codes to model kinds, with a lookup that accepts a possibly null code.
 */
package tw.com.renritia.sdk.player.model

/**
 * Codes are not contiguous: 6, 7 and 18 have no constant.
 */
enum class ArModelEnum(val type: Int) {

    UNKNOWN(0),

    PLANE(1),

    BALL(2),

    POLYHEDRON(3),

    CYLINDER(4),

    PLANE_WITH_SIZE(5),

    MODEL(8),

    VIDEO(9),

    FLOOR(10),

    DIRECTIONAL_LIGHT(11),

    OMNI_LIGHT(12),

    NEW_POLYHEDRON(13),

    PREVIEW_VIDEO(14),

    SHOP_BOARD(15),

    SNOW(16),

    DASHBOARD(17),

    NEW_POLYHEDRON2(19),

    STREAMING_VIDEO(20),

    STREAMING_VIDEO_WITH_BORDER(21),

    RECOMMEND_BOARD(22),

    VIDEO_360(23);

    companion object {
        /**
         * Scans all constants in order; a null code or an unlisted one such as 18 yields null
         * rather than UNKNOWN.
         */
        @JvmStatic
        fun fromInt(type: Int?) = values().firstOrNull { it.type == type }
    }
}
