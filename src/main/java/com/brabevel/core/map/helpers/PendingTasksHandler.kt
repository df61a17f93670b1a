/*
 * The lock guards only the list and the flag, and tasks run outside it. A task handed in while the
 * held tasks are still running goes straight through, because ready is already set. It can
 * therefore run before some of the held tasks.
 */
package com.brabevel.core.map.helpers

/**
 * Holds tasks until its owner is ready (runPendingOperations), then runs them in order; once
 * ready, new tasks run at once. cancelOperations drops the held tasks and makes it wait again.
 */
class PendingTasksHandler {
    private val tasks = ArrayList<() -> Unit>()
    private var ready = false

    fun handle(task: () -> Unit) {
        synchronized(tasks) {
            if (!ready) {
                tasks.add(task)
                return
            }
        }
        task()
    }

    fun runPendingOperations() = runPendingOperations {}

    /** Runs the held tasks, then [onDone]. */
    fun runPendingOperations(onDone: () -> Unit) {
        val pending = synchronized(tasks) {
            ready = true
            // The list is copied and cleared under the lock, then run outside it.
            tasks.toList().also { tasks.clear() }
        }
        pending.forEach { it() }
        onDone()
    }

    fun cancelOperations() {
        synchronized(tasks) {
            ready = false
            tasks.clear()
        }
    }
}
