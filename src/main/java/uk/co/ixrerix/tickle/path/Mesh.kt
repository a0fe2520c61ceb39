package uk.co.ixrerix.tickle.path

import uk.co.ixrerix.tickle.util.Angle
import uk.co.ixrerix.tickle.util.IAngle
import uk.co.ixrerix.tickle.util.IVector2
import uk.co.ixrerix.tickle.util.ImmutableVector2

/**
 * A 2D mesh, useful for drawing a continuous line.
 *
 * Holds the mesh's points, their texture coordinates ([uvs]), and the line's thickness and length.
 * Translating, scaling and rotating return a new [Mesh], leaving this one unchanged.
 */
data class Mesh(val points: List<IVector2>, val uvs: List<IVector2>, val thickness: Float, val length: Float) {

    fun translate(by: IVector2) = Mesh(points.map { it + by }, uvs, thickness, length)

    /**
     * Thickness and length scale with the points (by 2 doubles both); uvs are kept unchanged.
     */
    fun scale(by: Float) = Mesh(points.map { it * by }, uvs, thickness * by, length * by)

    /**
     * Rotating changes no distances, so thickness and length are kept as they are.
     */
    fun rotate(by: IAngle) = Mesh(points.map { it.rotate(by) }, uvs, thickness, length)

    fun translate(x: Float, y: Float) = translate(ImmutableVector2(x, y))

    fun rotateDegrees(degrees: Double) = rotate(Angle.degrees(degrees))

}
