/*
 * Wraps a plain suspending function object, called as a function of receiver and continuation, in
 * a continuation bound to a given coroutine context. The first resume starts the block; if the
 * block suspends, the second resume delivers its outcome; a third resume throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class InterceptedCoroutine(
        completion: Continuation<Any?>,
        context: CoroutineContext,
        private val block: Any,
        private val receiver: Any?
) : ContinuationImpl(completion, context) {

    // 0: block not started, 1: block started, anything else: completed
    private var state = 0

    protected override fun invokeSuspend(result: Result<Any?>): Any? =
            when(state) {
                0 -> {
                    state = 1
                    // A failed incoming result is rethrown here, so the block never starts on an
                    // exception.
                    result.getOrThrow()
                    (block as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, this)
                }
                1 -> {
                    state = 2
                    // Returns the value the suspended block resumed with, or throws its failure,
                    // finishing the coroutine.
                    result.getOrThrow()
                }
                else -> throw IllegalStateException("This coroutine had already completed")
            }

}
