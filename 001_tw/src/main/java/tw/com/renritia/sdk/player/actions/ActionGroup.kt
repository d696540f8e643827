/*
 * Holds a tree of actions and child groups, ordered by id through compareTo. run() starts one
 * coroutine that launches every action of this group at once on the default dispatcher, then waits
 * for all of them. Child groups in groups are not started by run().
 */
package tw.com.renritia.sdk.player.actions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ActionGroup(val id: Int = defaultGroupId) : Comparable<ActionGroup> {
    var actions: ArrayList<BaseAction> = ArrayList()
    var job: Job? = null
    var groups: ArrayList<ActionGroup> = ArrayList()

    companion object {
        private const val defaultGroupId = 9999

        fun rootGroup(): ActionGroup {
            return ActionGroup(id = -1)
        }
    }

    /**
     * Finds or creates the child with this id, with null mapping to the default id 9999, so
     * repeated calls with the same id return one shared child.
     */
    fun group(id: Int?): ActionGroup {
        var group = if (id == null) {
            groups.find { it.id == defaultGroupId }
        } else {
            groups.find { it.id == id }
        }
        if (group == null) {
            group = if (id == null) ActionGroup() else ActionGroup(id)
            groups.add(group)
        }

        return group
    }

    fun add(action: BaseAction) {
        actions.add(action)
    }

    fun addGroup(group: ActionGroup) {
        groups.add(group)
    }

    fun run() {
        job = CoroutineScope(Dispatchers.Default).launch {
            execute()
        }
    }

    /**
     * Launching before joining lets the actions run concurrently. Job completes only after every
     * action has executed and returned from waitForCompletion.
     */
    private suspend fun execute() {
        val actionJobs = actions.map { action ->
            CoroutineScope(Dispatchers.Default).launch {
                action.execute()
                action.waitForCompletion()
            }
        }

        actionJobs.forEach { actionJob ->
            actionJob.join()
        }
    }

    override fun compareTo(other: ActionGroup): Int {
        return if (this.id > other.id) 1
        else if (this.id < other.id) -1
        else 0
    }
}
