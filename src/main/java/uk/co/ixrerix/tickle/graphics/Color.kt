/*
 * Holds an RGBA colour as floats; alpha is opaque unless given.
 */
package uk.co.ixrerix.tickle.graphics

data class Color(val red: Float, val green: Float, val blue: Float, val alpha: Float = 1f)
