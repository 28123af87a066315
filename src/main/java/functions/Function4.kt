/*
 * Four-argument function type, covariant result; it declares no members.
 */
package functions

interface Function4<in P1, in P2, in P3, in P4, out R>
