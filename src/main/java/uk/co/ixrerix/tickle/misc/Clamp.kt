/*
 * Keeps value within min..max; coerceIn throws if min exceeds max.
 */
package uk.co.ixrerix.tickle.misc

fun clamp(value: Int, min: Int, max: Int) = value.coerceIn(min, max)
