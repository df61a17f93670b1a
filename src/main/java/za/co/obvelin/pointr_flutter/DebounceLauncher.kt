/*
 * Wraps an action as a callable that runs it in a coroutine on the given scope and drops further
 * calls until that coroutine's delay ends.
 */
package za.co.obvelin.pointr_flutter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Runs the action right away, then ignores further calls until delayMillis has passed.
class DebounceLauncher<T>(private val scope: CoroutineScope,
                          private val action: (T) -> Unit,
                          private val delayMillis: Long) : (T) -> Unit {
    private var debounceJob: Job? = null

    override fun invoke(param: T) {
        // The non-null job is the gate, so a call made during the action or the delay is dropped,
        // not queued.
        if (debounceJob == null) {
            debounceJob = scope.launch {
                action(param)
                delay(delayMillis)
                debounceJob = null
            }
        }
    }
}
