/*
 * Process-wide registry of coroutine Jobs, keyed by string id, kept for later cancellation.
 */
package tw.com.renritia.sdk.player.model

import kotlinx.coroutines.Job

object ArEventManager {
    val jobs = mutableMapOf<String, Job>()

    fun addJob(id: String, job: Job) {
        // Replaces any Job already stored under id without cancelling it.
        jobs[id] = job
    }

    fun cancelJob(id: String) {
        jobs[id]?.cancel()
        jobs.remove(id)
    }
}
