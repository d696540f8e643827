/*
 * Holds five optional integer sets (min, hou, day, mon and wek) and tests a value against each
 * one. Each matchX(test) is true when its set contains the wildcard 99 or contains test itself. A
 * null set never matches.
 */
package tw.com.renritia.sdk.player.model.arObject.arEvents

/**
 * With only the defaults, mon is {99}, so matchMon accepts any value. The other four sets are
 * empty and reject everything.
 */
class TriggerCondition constructor(
    val min: Set<Int>? = mutableSetOf(),
    val hou: Set<Int>? = mutableSetOf(),
    val day: Set<Int>? = mutableSetOf(),
    val mon: Set<Int>? = mutableSetOf(99),
    val wek: Set<Int>? = mutableSetOf()
) {

    override fun toString(): String {
        val result = "RESULT=>>>>>>>>>>>>\n"
        var result1 = "MIN=>$min\n"
        result1 += "HOU=>$hou\n"
        result1 += "DAY=>$day\n"
        result1 += "MON=>$mon\n"
        result1 += "WEK=>$wek"

        return result + result1
    }

    /**
     * False when any set is null; the match methods return false for that field.
     */
    fun isMatchFormat(): Boolean =
        min != null && hou != null && day != null && mon != null && wek != null

    /**
     * Example: with min = {5, 99}, matchMin(7) is true through the wildcard; with min = {5} it is
     * false.
     */
    fun matchMin(test: Int) = matchMin() || min?.contains(test) ?: false
    fun matchHou(test: Int) = matchHou() || hou?.contains(test) ?: false
    fun matchDay(test: Int) = matchDay() || day?.contains(test) ?: false
    fun matchMon(test: Int) = matchMon() || mon?.contains(test) ?: false
    fun matchWek(test: Int) = matchWek() || wek?.contains(test) ?: false

    // 99 acts as a wildcard matching any value
    fun matchMin() = min?.contains(99) ?: false
    fun matchHou() = hou?.contains(99) ?: false
    fun matchDay() = day?.contains(99) ?: false
    fun matchMon() = mon?.contains(99) ?: false
    fun matchWek() = wek?.contains(99) ?: false


    /**
     * Set equality ignores element order, so {1, 2} equals {2, 1}; two null sets also compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is TriggerCondition) return false

        return other.min == min &&
                other.hou == hou &&
                other.day == day &&
                other.mon == mon &&
                other.wek == wek
    }
}
