/*
 * Same two-step state machine as the intercepted wrapper, but built on RestrictedContinuationImpl,
 * so it takes no context and is only used when the completion's context is empty.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

internal class UninterceptedCoroutine(
        completion: Continuation<Any?>,
        private val block: Any,
        private val receiver: Any?
) : RestrictedContinuationImpl(completion) {

    // 0: block not started, 1: block started, anything else: completed
    private var state = 0

    protected override fun invokeSuspend(result: Result<Any?>): Any? =
            when(state) {
                0 -> {
                    state = 1
                    // Rethrowing a failed result first keeps the block from running when resumed
                    // with an exception.
                    result.getOrThrow()
                    (block as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, this)
                }
                1 -> {
                    state = 2
                    // The block's final value or failure passes through to the completion.
                    result.getOrThrow()
                }
                else -> throw IllegalStateException("This coroutine had already completed")
            }

}
