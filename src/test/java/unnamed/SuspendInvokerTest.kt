/*
 * Checks SuspendInvoker with a completion that records each Result it receives, and with a
 * suspending task that stores its continuation and counts its runs. The tests cover direct
 * results, resumption without a second run, and failures passed to the completion.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.startCoroutine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class SuspendInvokerTest {
    private val received = mutableListOf<Result<Any?>>()
    private val completion = Continuation<Any?>(EmptyCoroutineContext) { received += it }
    private var kept: Continuation<Any?>? = null
    private var runs = 0
    private val suspending = SuspendTask { kept = it; runs++; COROUTINE_SUSPENDED }

    @Test
    fun eachStartRunsExecuteAndItsValueIsTheResult() {
        val invoker = SuspendInvoker({ ++runs }, null) as suspend () -> Any?
        invoker.startCoroutine(completion)
        invoker.startCoroutine(completion)
        // Both starts share the runs counter, so the first completion gets 1 and the second gets
        // 2.
        assertEquals(listOf<Any?>(1, 2), received.map { it.getOrThrow() })
    }

    @Test
    fun suspendedTaskIsResumedWithoutRunningExecuteAgain() {
        // Invoke is expected to pass on the task's COROUTINE_SUSPENDED, so the completion receives
        // nothing until kept is resumed.
        assertSame(COROUTINE_SUSPENDED, SuspendInvoker(suspending, null).invoke(completion))
        kept!!.resume("late")
        assertEquals("late", received.single().getOrThrow())
        assertEquals(1, runs)
    }

    @Test
    fun failuresReachTheCompletion() {
        val failure = IllegalArgumentException("boom")
        SuspendInvoker(suspending, null).invoke(completion)
        kept!!.resumeWithException(failure)
        // A new invoker with label 2 is resumed without invoke, and the second recorded Result
        // should carry that error.
        SuspendInvoker(suspending, completion).apply { label = 2 }.resume(Unit)
        assertSame(failure, received[0].exceptionOrNull())
        assertEquals("call to 'resume' before 'invoke' with coroutine", received[1].exceptionOrNull()?.message)
    }
}
