// Stands in for the Sceneform fork's coroutine extensions for renderables (not served).
package com.gorisse.thomas.sceneform.scene

import com.google.ar.sceneform.rendering.ModelRenderable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/** Builds the model and suspends until it has loaded; a failed load is thrown. */
suspend fun ModelRenderable.Builder.await(): ModelRenderable = suspendCoroutine { continuation ->
    build().whenComplete { model, error ->
        if (error != null) continuation.resumeWithException(error) else continuation.resume(model)
    }
}
