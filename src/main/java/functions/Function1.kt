/*
 * Generic one-argument function type: invoke maps a P1 to an R.
 */
package functions

interface Function1<in P1, out R> {
    fun invoke(p1: P1): R
}
