package unnamed

import kotlin.coroutines.Continuation

/**
 * The work that SuspendInvoker runs. execute returns the task's value, or COROUTINE_SUSPENDED after
 * keeping the continuation to resume later.
 */
fun interface SuspendTask {
    fun execute(continuation: Continuation<Any?>): Any?
}
