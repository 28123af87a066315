/*
 * Three-argument function type, covariant result; it declares no members.
 */
package functions

interface Function3<in P1, in P2, in P3, out R>
