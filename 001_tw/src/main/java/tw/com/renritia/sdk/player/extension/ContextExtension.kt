/*
 * Tells whether a context can still start work such as a Glide load: it must exist and, when it
 * is an activity, be neither finishing nor destroyed.
 */
package tw.com.renritia.sdk.player.extension

import android.app.Activity
import android.content.Context

fun Context?.isAvailable(): Boolean {
    if (this == null) return false
    return !(this is Activity && (isFinishing || isDestroyed))
}
