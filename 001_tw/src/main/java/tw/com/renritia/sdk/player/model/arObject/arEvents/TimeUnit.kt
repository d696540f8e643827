/*
 * Valid value range for each schedule field; pieces outside it are rejected.
 */
package tw.com.renritia.sdk.player.model.arObject.arEvents

import kotlin.ranges.IntRange

enum class TimeUnit(val range: IntRange) {
    MIN(0..59),
    HOU(0..23),
    DAY(1..31),
    MON(1..12),
    WEK(0..7);
}
