/*
 * Two-argument function type, covariant result; it declares no members.
 */
package functions

interface Function2<in P1, in P2, out R>
