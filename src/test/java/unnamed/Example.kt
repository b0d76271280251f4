/*
 * Starts two SuspendInvoker coroutines that print whatever their completion receives: one task
 * returns the joined arguments at once, and the other suspends and is later resumed from a worker
 * thread.
 */
package unnamed

import kotlin.concurrent.thread
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.startCoroutine

fun main(args: Array<String>) {
    val value = args.joinToString(" ").ifEmpty { "hello" }
    val print = Continuation<Any?>(EmptyCoroutineContext) { println("completion received $it") }
    fun start(task: SuspendTask) = (SuspendInvoker(task, null) as suspend () -> Any?).startCoroutine(print)
    start { value }
    var worker: Thread? = null
    // Returning COROUTINE_SUSPENDED says the value comes later, through the kept continuation c.
    start { c -> worker = thread { c.resume("$value, resumed on ${Thread.currentThread().name}") }; COROUTINE_SUSPENDED }
    worker?.join()
}
