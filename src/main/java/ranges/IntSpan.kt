@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ranges

/**
 * A closed range of [Int] values that steps by one.
 */
class IntSpan(start: Int, end: Int) : IntProgression(start, end, 1) {
    /**
     * Allows for static properties, such as for an empty range.
     */
    companion object {
        /** A singleton empty range representation.
         */
        val empty = IntSpan(1, 0)

    }

    /**
     * The first value of the range.
     */
    val startValue: Int
        get() {
            return first
        }

    /**
     * The last value of the range.
     */
    val endValue: Int
        get() {
            return last
        }

    /**
     * Every empty span equals every other empty span, whatever its bounds. For example, 1..0
     * equals 5..2.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is IntSpan) {
            return false
        }
        return if (isEmpty() && other.isEmpty()) {
            true
        } else {
            (first == other.first &&
                    last == other.last)
        }
    }

    /**
     * All empty spans share -1 to stay consistent with equals. For 2..5 the hash is 2*31+5 = 67.
     */
    override fun hashCode(): Int {
        return if (isEmpty()) {
            -1
        } else {
            first * 31 + last
        }
    }

    override fun isEmpty(): Boolean {
        // A span is empty when its start exceeds its end, as in empty = 1..0.
        return first > last
    }

    override fun toString(): String {
        return "${first}..${last}"
    }

    /**
     * Tells you whether the range contains the [i] value.
     */
    fun contains(i: Int): Boolean {
        // This returns false for every i when the span is empty.
        return i >= first && i <= last
    }
}
