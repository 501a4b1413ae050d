package ranges

/**
 * A range of [Int] values that steps by [step] from [start] toward [end]. The last value is the
 * last one reached without passing [end].
 */
open class SteppedSpan(start: Int, end: Int, step: Int) {
    private val progression = IntProgression.fromClosedRange(start, end, step)

    fun firstValue(): Int = progression.first

    fun lastValue(): Int = progression.last

    open fun isEmpty(): Boolean = progression.isEmpty()
}
