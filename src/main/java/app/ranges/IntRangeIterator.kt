/*
 * Yields ints from first toward last by step, stopping after last itself is returned.
 */
package app.ranges

import java.util.NoSuchElementException
import kotlin.collections.IntIterator

class IntRangeIterator(first: Int, private val last: Int, private val step: Int) : IntIterator() {
    /**
     * Empty when start lies past last in the step's direction, e.g. 5, 3, step 1.
     */
    private var hasRemaining: Boolean = if (step > 0) first <= last else first >= last
    private var next: Int = if (hasRemaining) first else last

    override fun hasNext(): Boolean {
        return this.hasRemaining
    }

    override fun nextInt(): Int {
        val i = this.next
        // Returning last clears hasRemaining, so 1..3 yields 1, 2, 3, then throws.
        if (i == this.last) {
            if (this.hasRemaining) {
                this.hasRemaining = false
            } else {
                throw NoSuchElementException()
            }
        } else {
            this.next += this.step
        }
        return i
    }
}
