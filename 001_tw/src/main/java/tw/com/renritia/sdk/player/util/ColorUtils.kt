/*
 * Colour helpers for the chroma key: HSV to RGB, and the per-channel bounds of a set of colours.
 */
package tw.com.renritia.sdk.player.util

import com.google.ar.sceneform.rendering.Color
import kotlin.math.floor

object ColorUtils {
    /**
     * h is the hue in 60° sectors (hue / 60, so 0 until 6), s and v run from 0 to 1; the result
     * holds r, g and b from 0 to 1. For example, (2, 1, 1) is pure green.
     */
    fun hsvToRGB(h: Float, s: Float, v: Float): FloatArray {
        val sector = floor(h).toInt()
        val f = h - sector
        val p = v * (1 - s)
        val q = v * (1 - s * f)
        val t = v * (1 - s * (1 - f))
        return when (Math.floorMod(sector, 6)) {
            0 -> floatArrayOf(v, t, p)
            1 -> floatArrayOf(q, v, p)
            2 -> floatArrayOf(p, v, t)
            3 -> floatArrayOf(p, q, v)
            4 -> floatArrayOf(t, p, v)
            else -> floatArrayOf(v, p, q)
        }
    }

    /**
     * The largest r, g and b found among the colours, each channel on its own.
     */
    fun getMax(colors: List<Color>): Color {
        return Color(colors.maxOf { it.r }, colors.maxOf { it.g }, colors.maxOf { it.b })
    }

    /**
     * The smallest r, g and b found among the colours, each channel on its own.
     */
    fun getMin(colors: List<Color>): Color {
        return Color(colors.minOf { it.r }, colors.minOf { it.g }, colors.minOf { it.b })
    }
}
