/*
 * Builds an unintercepted continuation that runs a suspending function with a receiver and reports
 * to a given completion, and offers a helper to get a continuation's intercepted form. Compiled
 * suspend lambdas (BaseContinuationImpl) create their own state machine; any other function object
 * is wrapped in one of two classes, chosen by the completion's context.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.intercepted as interceptedByImpl
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

public fun <R, T> (suspend R.() -> T).createUninterceptedCoroutine(receiver: R, completion: Continuation<T>): Continuation<Unit> =
        probeCoroutineCreated(completion).let { completion ->
            when (this) {
                is BaseContinuationImpl ->
                    create(receiver, completion)
                else -> {
                    // Wrap the plain function in a continuation that fits the completion's context
                    val context = completion.context
                    // An empty context gets the restricted wrapper, which carries no context of
                    // its own; any other context gets the wrapper built with that context.
                    if (context === EmptyCoroutineContext) UninterceptedCoroutine(completion as Continuation<Any?>, this, receiver)
                    else InterceptedCoroutine(completion as Continuation<Any?>, context, this, receiver)
                }
            }
        }

/**
 * Only ContinuationImpl instances are asked for their interceptor-wrapped form; any other
 * continuation comes back unchanged.
 */
public fun <T> Continuation<T>.intercepted(): Continuation<T> =
        (this as? ContinuationImpl)?.interceptedByImpl() ?: this
