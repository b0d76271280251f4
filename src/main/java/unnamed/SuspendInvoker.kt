// The state machine below extends the standard library's internal coroutine base class directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.throwOnFailure

/**
 * Runs task.execute as a one-argument suspend function through a hand-written coroutine state
 * machine. invoke uses create to make a fresh instance bound to the caller's continuation, then
 * starts it. invokeSuspend calls execute once, then returns whatever value a later resume
 * delivers.
 */
@Suppress("unused")
class SuspendInvoker(
    @JvmField val task: SuspendTask,
    completion: Continuation<Any?>?
) : SuspendLambda(1, completion), Function1<Continuation<Any?>, Any?> {
    @JvmField
    var label: Int = 0

    override fun invoke(p1: Continuation<Any?>): Any? {
        // A new instance per call keeps label at 0, so each invocation starts from the beginning.
        return (create(p1) as SuspendInvoker).invokeSuspend(Result.success(Unit))
    }

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        SuspendInvoker(task, completion as Continuation<Any?>?) as Continuation<Unit>

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val res = COROUTINE_SUSPENDED
        return when (label) {
            0 -> {
                result.throwOnFailure()
                // label is set before execute so that a resume after suspension enters branch 1
                // instead of calling execute again.
                label = 1
                task.execute(this).apply {
                    // Passing the marker up tells the caller that execute suspended. Any other
                    // value is the finished result.
                    if (this === res) return res
                }
            }
            1 -> {
                // A failure delivered by resumeWith is rethrown here, so it reaches the
                // completion.
                result.throwOnFailure()
                result.getOrNull()
            }
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
