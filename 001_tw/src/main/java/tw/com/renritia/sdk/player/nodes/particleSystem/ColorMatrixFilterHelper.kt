/*
 * Replaces the matrix of an existing ColorMatrixColorFilter by reflection. It looks up
 * setColorMatrix once, when the object is first used; where the lookup fails, every call leaves
 * the filter unchanged.
 */
package tw.com.renritia.sdk.player.nodes.particleSystem

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object ColorMatrixFilterHelper {
    private var sMethod: Method? = null

    init {
        try {
            sMethod = ColorMatrixColorFilter::class.java
                .getMethod("setColorMatrix", ColorMatrix::class.java)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        }
    }

    fun setFilterMatrix(filter: ColorMatrixColorFilter?, colorMatrix: ColorMatrix?) {
        try {
            // Errors thrown inside setColorMatrix, or access failures, are only printed and leave
            // the filter unchanged.
            sMethod?.invoke(filter, colorMatrix)
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }
}
