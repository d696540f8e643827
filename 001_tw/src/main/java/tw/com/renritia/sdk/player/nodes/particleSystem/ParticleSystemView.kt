/*
 * A custom View that starts its own background HandlerThread in either constructor and exposes a
 * Handler bound to that thread's looper, so callers can post work off the UI thread. Drawing walks
 * a shared particle list while holding that list's lock.
 */
package tw.com.renritia.sdk.player.nodes.particleSystem

import android.content.Context
import android.graphics.Canvas
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.View
import app.util.NullChecks

class ParticleSystemView : View {
    private val handlerThread: HandlerThread
    val particleSystemHandler: Handler
    private val particles = ArrayList<Any>()

    constructor(context: Context?) : super(context) {
        handlerThread = HandlerThread(
            toString()
        )
        // start() has to come before reading looper, because an unstarted thread has no looper to
        // bind the Handler to.
        handlerThread.start()

        particleSystemHandler = Handler(handlerThread.looper)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        handlerThread = HandlerThread(
            toString()
        )
        handlerThread.start()

        particleSystemHandler = Handler(handlerThread.looper)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Locking the list keeps this walk from overlapping changes that hold the same lock, for
        // example from the handler thread.
        synchronized(particles) { for (particle in particles) {
            NullChecks.assertNull(particle)
            // Drawing stops with an exception at the first particle
            throw NullPointerException()
        } }
    }
}
