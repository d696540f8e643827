/*
 * Parses a space-separated, cron-like schedule into sets of allowed values for each unit. Each
 * field is split on commas, each piece is classified by formatType and expanded, and the results
 * are merged and checked against that field's TimeUnit range.
 */
package tw.com.renritia.sdk.player.model.arObject.arEvents

class PeriodParser {
    fun getTriggerCondition(moments: String?): TriggerCondition? {
        if(moments == null) return null
        val strArr = moments.split(" ")

        // Without a month field, any month matches; any other field count yields null.
        if(strArr.size == 4) {
            // moments例子: 29 3,5,7 *// *
            return TriggerCondition(
                unitDivide(strArr[0], TimeUnit.MIN),
                unitDivide(strArr[1], TimeUnit.HOU),
                unitDivide(strArr[2], TimeUnit.DAY),
                unitDivide("*", TimeUnit.MON),
                unitDivide(strArr[3], TimeUnit.WEK)
            )

        } else if(strArr.size == 5) {
            return TriggerCondition(
                unitDivide(strArr[0], TimeUnit.MIN),
                unitDivide(strArr[1], TimeUnit.HOU),
                unitDivide(strArr[2], TimeUnit.DAY),
                unitDivide(strArr[3], TimeUnit.MON),
                unitDivide(strArr[4], TimeUnit.WEK)
            )
        } else {
            return null
        }
    }

    private fun unitDivide(str: String, unit: TimeUnit): MutableSet<Int>? {
        if(str.isEmpty()) return null

        val valueSet = mutableSetOf<Int?>()

        str.split(",").forEach { split ->
            val list = when (formatType(split)) {
                StringType.NONE -> {
                    // An unrecognised piece adds null, which makes the final check reject the
                    // whole field.
                    mutableListOf<Int?>(null)
                }
                StringType.OW -> {
                    // A bare asterisk adds 99, which the final check accepts outside the unit's
                    // range.
                    mutableListOf(99)
                }
                StringType.ON -> {
                    mutableListOf(split.toInt())
                }
                else -> {

                    /*
                    list
                    內含需要的數字
                        一般情況 是範圍起訖值或求餘數值
                        如果是 前面數字 大於 後面數字的話 回傳長度1 的 空列表
                    例子:
                        2-10 ==> [2,10]
                        2-10/2 ==> [2,10,2]
                        3/2 ==> [3,2]
                    */
                    val stringList = split.split("-", "*", "/")
                    val list = stringList.map { numberString ->
                        numberString.toIntOrNull() ?: -1
                    }.toMutableList()

                    // 決定一個範圍
                    val range = when {
                        // 星號除數類型需特別處理
                        formatType(split) == StringType.WDN -> unit.range
                        (formatType(split) == StringType.NMN || formatType(split) == StringType.NMNDN) && list[0] > list[1] -> {
                            // A reversed range such as 10-2 yields a single null, so the field is
                            // rejected.
                            mutableListOf(null)
                        }
                        formatType(split) == StringType.NDN -> {
                            // Repeating the divisor puts it at index 2 for the loop: minutes 3/2
                            // become [3,2,2] over 3..59, giving 3,5,...,59.
                            list.add(list.last())
                            IntRange(list[0], unit.range.last)
                        }
                        else -> {
                            IntRange(list[0], list[1])
                        }
                    }

                    // 結果列表
                    val contentList = mutableListOf<Int?>()
                    range.forEachIndexed { index, it ->
                        val divisor = if (2 < list.size) {
                            list[2]
                        } else {
                            1
                        }
                        // The step counts positions from the range start, not values: 2-10/2 keeps
                        // 2,4,6,8,10, and a divisor of 0 keeps nothing.
                        if (divisor != 0 && index % divisor == 0) {
                            contentList.add(it)
                        }
                    }
                    contentList
                }
            }


            valueSet.addAll(list)
        }

        // A field is kept only if it is non-empty and every value is in the unit's range or is 99;
        // for minutes, 50-70 yields null.
        return if(valueSet.all { (it != null && it in unit.range) || it == 99 } && valueSet.isNotEmpty()){
            valueSet.mapNotNull {
                it
            }.toMutableSet()
        }else {
            null
        }
    }
}
