package uk.co.ixrerix.tickle.util

import kotlin.math.cos
import kotlin.math.sin

/**
 * A 2D vector. Each operation returns a new vector, leaving this one unchanged.
 */
interface IVector2 {
    val x: Float
    val y: Float

    operator fun plus(other: IVector2): IVector2 = ImmutableVector2(x + other.x, y + other.y)

    operator fun times(scale: Float): IVector2 = ImmutableVector2(x * scale, y * scale)

    /**
     * Anticlockwise with y up: (1, 0) rotated by 90 degrees gives (0, 1).
     */
    fun rotate(angle: IAngle): IVector2 {
        val cos = cos(angle.radians).toFloat()
        val sin = sin(angle.radians).toFloat()
        return ImmutableVector2(x * cos - y * sin, x * sin + y * cos)
    }
}

data class ImmutableVector2(override val x: Float, override val y: Float) : IVector2
