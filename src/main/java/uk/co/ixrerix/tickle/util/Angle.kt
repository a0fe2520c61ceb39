/*
 * Holds an angle in radians; degrees converts through Math.toRadians.
 */
package uk.co.ixrerix.tickle.util

interface IAngle {
    val radians: Double
}

class Angle(override val radians: Double) : IAngle {

    companion object {
        fun degrees(degrees: Double) = Angle(Math.toRadians(degrees))
    }
}
