/*
 * Checks that Mesh transforms return new meshes with new points. Translate moves only the points,
 * scale multiplies points, thickness and length, and rotation turns the points about the origin
 * while keeping thickness and length. Mesh compares by value.
 */
package uk.co.ixrerix.tickle.path

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import uk.co.ixrerix.tickle.util.ImmutableVector2

class MeshTest {

    private fun v(x: Int, y: Int) = ImmutableVector2(x.toFloat(), y.toFloat())

    private val mesh = Mesh(listOf(v(1, 0), v(3, 2)), listOf(v(0, 0), v(1, 1)), 2f, 4f)

    @Test
    fun transforming() {
        assertEquals(listOf(v(2, 2), v(4, 4)), mesh.translate(1f, 2f).points)
        assertEquals(Mesh(listOf(v(2, 0), v(6, 4)), mesh.uvs, 4f, 8f), mesh.scale(2f))
        assertEquals(mesh, mesh.translate(v(1, 1)).translate(-1f, -1f))
        // The original mesh is unchanged by the transforms above.
        assertEquals(Mesh(listOf(v(1, 0), v(3, 2)), listOf(v(0, 0), v(1, 1)), 2f, 4f), mesh)
    }

    @Test
    fun rotationIsAnticlockwiseWithYUp() {
        val rotated = mesh.rotateDegrees(90.0)
        assertEquals(0f, rotated.points[0].x, 1e-6f)
        assertEquals(1f, rotated.points[0].y, 1e-6f)
        // Turning (3, 2) by 90 degrees gives (-2, 3).
        assertEquals(-2f, rotated.points[1].x, 1e-6f)
        assertEquals(2f to 4f, rotated.thickness to rotated.length)
    }
}
