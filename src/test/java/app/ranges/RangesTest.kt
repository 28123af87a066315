/*
 * Checks iteration, emptiness, equality, hashing and text of the ranges in app.ranges, plus max
 * and min. Each progression is drained through its iterator into a list, so the expected values
 * are exactly what a for loop would see.
 */
package app.ranges

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RangesTest {
    private fun values(progression: IntProgression): List<Int> {
        val values = mutableListOf<Int>()
        for (i in progression) values.add(i)
        return values
    }

    @Test
    fun rangeAndDownToIterateTheirValues() {
        assertEquals(listOf(1, 2, 3), values(IntRange(1, 3)))
        assertEquals(listOf(5, 4, 3, 2, 1), values(5 downTo 1))
        // Traced through lastElement with 1, 10, 4: 10 - floorMod(floorMod(10, 4) - floorMod(1,
        // 4), 4) = 10 - 1 = 9, so the last value is 9.
        assertEquals(listOf(1, 5, 9), values(IntProgression.fromClosedRange(1, 10, 4)))
        // For a negative step: 2 + floorMod(floorMod(10, 3) - floorMod(2, 3), 3) = 2 +
        // floorMod(-1, 3) = 4, so the last value is 4.
        assertEquals(listOf(10, 7, 4), values(IntProgression.fromClosedRange(10, 2, -3)))
    }

    @Test
    fun equalityHashAndText() {
        // Two different empty ranges count as equal, and any empty range hashes to -1. The 67
        // below equals 31 * 2 + 5.
        assertEquals(IntRange(1, 0), IntRange(5, 3))
        assertEquals(-1, IntRange(5, 3).hashCode())
        assertEquals(67, IntRange(2, 5).hashCode())
        assertEquals("2..5", IntRange(2, 5).toString())
        assertNotEquals(IntRange(1, 2), IntRange(1, 3))
    }

    @Test
    fun emptyProgressionsYieldNothingAndIteratorsStopAfterLast() {
        assertEquals(emptyList<Int>(), values(IntRange(3, 1)))
        assertEquals(emptyList<Int>(), values(1 downTo 3))
        // After the last value, hasNext must be false and nextInt must throw rather than run past
        // last.
        val iterator = IntRangeIterator(1, 2, 1)
        assertEquals(listOf(1, 2), listOf(iterator.nextInt(), iterator.nextInt()))
        assertFalse(iterator.hasNext())
        assertThrows(NoSuchElementException::class.java) { iterator.nextInt() }
    }

    @Test
    fun maxAndMinPickTheGreaterAndTheSmaller() {
        assertEquals(listOf(5, 5, 2, 2), listOf(max(2, 5), max(5, 2), min(2, 5), min(5, 2)))
    }
}
