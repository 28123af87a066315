package app.ranges

/**
 * The values from first to last by step; last is the last value not past endInclusive, so that
 * IntRangeIterator reaches it from first in whole steps.
 */
open class IntProgression(start: Int, endInclusive: Int, val step: Int) {
    val first: Int = start

    val last: Int = lastElement(start, endInclusive, step)

    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    operator fun iterator(): IntRangeIterator = IntRangeIterator(first, last, step)

    companion object {
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)

        private fun lastElement(start: Int, end: Int, step: Int): Int = when {
            step > 0 && start < end -> end - Math.floorMod(Math.floorMod(end, step) - Math.floorMod(start, step), step)
            step < 0 && start > end -> end + Math.floorMod(Math.floorMod(start, -step) - Math.floorMod(end, -step), -step)
            else -> end
        }
    }
}
