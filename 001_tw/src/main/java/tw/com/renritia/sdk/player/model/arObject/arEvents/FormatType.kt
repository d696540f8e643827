/*
 * Classifies one comma-separated schedule piece by whole-string regex match, and the first match
 * wins. Digit runs are 1 to 10 characters; anything else, including spaces or signs, is NONE.
 */
package tw.com.renritia.sdk.player.model.arObject.arEvents

import kotlin.text.Regex

private const val digitType = "[0-9]{1,10}"

// 依格式判斷字串類型
internal fun formatType(str: String): StringType {
    return when {
        str matches Regex(digitType) -> StringType.ON
        str matches Regex("""[*]""") -> StringType.OW
        str matches Regex("""[*][/]$digitType""") -> StringType.WDN
        str matches Regex("""$digitType[-]$digitType""") -> StringType.NMN
        str matches Regex("""$digitType[/]$digitType""") -> StringType.NDN
        str matches Regex("""$digitType[-]$digitType[/]$digitType""") -> StringType.NMNDN
        else -> StringType.NONE
    }
}
