/*
 * Shapes of a schedule piece, as assigned by formatType.
 */
package tw.com.renritia.sdk.player.model.arObject.arEvents

enum class StringType(
){
    OW, // 星號
    ON, // 數字
    WDN, // 星號/數字
    NMN, // 數字-數字
    NDN, // 數字/數字
    NMNDN, // 數字-數字/數字
    NONE // 什麼都不是
}
