package app.ranges

/**
 * Returns a progression from this value down to the specified [to] value with the step -1.
 */
infix fun Int.downTo(to: Int): IntProgression {
    // For example, 5 downTo 1 yields 5, 4, 3, 2, 1.
    return IntProgression.fromClosedRange(this, to, -1)
}

/**
 * Returns the greater of two values.
 */
fun max(a: Int, b: Int): Int {
    // On a tie, returns a.
    return if (a < b) b else a
}

/**
 * Returns the smaller of two values.
 */
fun min(a: Int, b: Int): Int {
    // On a tie, returns a.
    return if (a > b) b else a
}
