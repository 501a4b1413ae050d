/*
 * Pins IntSpan's contract: a span includes both endpoints, a start above the end yields an empty
 * span equal to IntSpan.empty, and equality, hashCode and toString follow the bounds.
 */
package ranges

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class IntSpanTest {
    @Test
    fun boundsAndContains() {
        val span = IntSpan(2, 5)
        assertEquals(2 to 5, span.startValue to span.endValue)
        assertTrue(span.contains(2) && span.contains(5))
        assertFalse(span.contains(1) || span.contains(6))
        assertFalse(span.isEmpty())
    }

    @Test
    fun emptySpansAreAllEqual() {
        // With start 5 above end 2 the span is empty, so even 3, which lies between them, is not
        // contained.
        val empty = IntSpan(5, 2)
        assertTrue(empty.isEmpty())
        assertEquals(IntSpan.empty, empty)
        assertEquals(-1, empty.hashCode())
        assertEquals(-1, IntSpan.empty.hashCode())
        assertFalse(empty.contains(3))
        assertNotEquals(IntSpan(2, 5), empty)
    }

    @Test
    fun hashCodeAndToStringOfANonEmptySpan() {
        assertEquals(IntSpan(2, 5), IntSpan(2, 5))
        assertNotEquals(IntSpan(2, 5), IntSpan(2, 6))
        assertEquals(67, IntSpan(2, 5).hashCode())
        assertEquals("2..5", IntSpan(2, 5).toString())
    }
}
