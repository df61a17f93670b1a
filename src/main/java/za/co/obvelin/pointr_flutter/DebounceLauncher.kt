package za.co.obvelin.pointr_flutter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// Runs the action right away, then ignores further calls until delayMillis has passed.
class DebounceLauncher(private val debounceJob: Ref.ObjectRef<Job?>,
                       private val scope: CoroutineScope,
                       private val action: (Any) -> Unit,
                       private val delayMillis: Long) : (Any) -> Unit {

    override fun invoke(param: Any) {
        // A non-null job means a run or its cooldown is still going, so this call and its param
        // are dropped, not queued.
        if (debounceJob.element == null) {
            debounceJob.element = scope.launch {
                action(param)
                delay(delayMillis)
                // Cleared only after the delay, which reopens the launcher.
                debounceJob.element = null
            }
        }
    }
}
