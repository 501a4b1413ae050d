/*
 * Checks that createUninterceptedCoroutine runs a suspend block the same way on all three of its
 * paths, and that intercepted wraps only compiled continuations. Each test builds a coroutine with
 * a recording Completion, resumes it, and reads the result the block delivered. The top-level
 * counters are shared by every test, so each case zeroes calls before use. paused holds the
 * continuation that the suspending block captured, until the test resumes it.
 */
package app.coroutine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

private var calls = 0
/**
 * Set by waitForExtra when it suspends; resuming it with n completes that call with length plus n.
 */
private var paused: Continuation<Int>? = null

private suspend fun String.measure(): Int {
    calls++
    return length
}

/**
 * Suspends on its first run by returning COROUTINE_SUSPENDED; for "abcd" resumed with 6 the result
 * is 4 + 6 = 10.
 */
private suspend fun String.waitForExtra(): Int =
    length + suspendCoroutineUninterceptedOrReturn<Int> { paused = it; COROUTINE_SUSPENDED }

class CoroutineIntrinsicsTest {
    private class Named(val name: String) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<Named>
    }

    /**
     * An interceptor that wraps each continuation in a new one, so a wrapped result is a different
     * object from its input.
     */
    private class Wrapping : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
        override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
            Continuation(continuation.context) { continuation.resumeWith(it) }
    }

    /**
     * Records the final result instead of acting on it; result stays null while the coroutine is
     * suspended.
     */
    private class Completion<T>(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<T> {
        var result: Result<T>? = null

        override fun resumeWith(result: Result<T>) {
            this.result = result
        }
    }

    @Test
    fun eachBranchRunsTheBlockOnceWithItsReceiver() {
        // The lambda takes the create path, so its class name is not checked; the reference is
        // wrapped, in the uncepted or intercepted class according to its context.
        val lambda: suspend String.() -> Int = { calls++; length * 10 }
        val function: suspend String.() -> Int = String::measure
        for ((block, context, kind) in listOf(
            Triple(lambda, EmptyCoroutineContext, null),
            Triple(function, EmptyCoroutineContext, "UninterceptedCoroutine"),
            Triple(function, Named("other"), "InterceptedCoroutine"),
        )) {
            calls = 0
            val completion = Completion<Int>(context)
            val coroutine = block.createUninterceptedCoroutine("abcd", completion)
            kind?.let { assertEquals(it, coroutine.javaClass.simpleName) }
            coroutine.resume(Unit)
            assertEquals(1, calls)
            // The lambda gives "abcd".length * 10 = 40 and the reference gives 4.
            assertEquals(if (block === lambda) 40 else 4, completion.result!!.getOrThrow())
        }
    }

    @Test
    fun aFailedStartNeverRunsTheBlock() {
        for (context in listOf(EmptyCoroutineContext, Named("other"))) {
            calls = 0
            val completion = Completion<Int>(context)
            // Resuming the fresh coroutine with a failure must hand that same failure to the
            // completion.
            val failure = IllegalStateException("cancelled")
            (String::measure).createUninterceptedCoroutine("abcd", completion).resumeWith(Result.failure(failure))
            // The block body must not run when the start result is a failure.
            assertEquals(0, calls)
            assertSame(failure, completion.result!!.exceptionOrNull())
        }
    }

    @Test
    fun aSuspendedBlockCompletesOnItsResume() {
        for (context in listOf(EmptyCoroutineContext, Named("other"))) {
            val completion = Completion<Int>(context)
            (String::waitForExtra).createUninterceptedCoroutine("abcd", completion).resume(Unit)
            // Still null because the block suspended instead of returning.
            assertNull(completion.result)
            paused!!.resume(6)
            assertEquals(10, completion.result!!.getOrThrow())
        }
    }

    @Test
    fun interceptedWrapsOnlyContinuationImpl() {
        // The Wrapping interceptor in the completion's context is what intercepted() finds for the
        // lambda coroutine created from it.
        val completion = Completion<Int>(Wrapping())
        val lambda: suspend String.() -> Int = { length }
        val coroutine = lambda.createUninterceptedCoroutine("abcd", completion)
        val intercepted = coroutine.intercepted()
        // Interception returned the interceptor's wrapper, a new object.
        assertTrue(intercepted !== coroutine)
        intercepted.resume(Unit)
        assertEquals(4, completion.result!!.getOrThrow())

        // Completion is not a ContinuationImpl, so intercepted returns it unchanged.
        assertSame(completion, completion.intercepted())
    }
}
