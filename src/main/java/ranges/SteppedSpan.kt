package ranges

/**
 * A range of [Int] values that steps by [step] from [start] toward [end]. The last value is the
 * last one reached without passing [end].
 */
open class SteppedSpan(private val start: Int, private val end: Int, private val step: Int) {
    fun firstValue(): Int = start

    fun lastValue(): Int = when {
        step > 0 && start < end -> end - Math.floorMod(end.toLong() - start, step.toLong()).toInt()
        step < 0 && start > end -> end + Math.floorMod(start.toLong() - end, -step.toLong()).toInt()
        else -> end
    }

    open fun isEmpty(): Boolean = if (step > 0) start > end else start < end
}
