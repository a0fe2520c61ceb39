package uk.co.ixrerix.tickle.graphics

import org.joml.Matrix3x2f
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11.*
import uk.co.ixrerix.tickle.graphics.programs.ShaderProgram

/**
 * Batches the vertices that the shader programs put into [floatBuffer], and draws them as
 * triangles with the program and texture that filled them.
 * The batch is drawn before a program is set up, a uniform or a texture changes, and when [flush] is called.
 */
object Renderer {

    val floatBuffer = BufferUtils.createFloatBuffer(65536)

    /**
     * Maps pixels, with the origin at the bottom left and y up, to OpenGL's coordinates.
     */
    val viewMatrix = Matrix3x2f()

    internal var program: ShaderProgram? = null

    internal var texture: Texture? = null

    /**
     * Call once the window's OpenGL context is current, and again whenever the window's size changes.
     */
    fun resize(width: Int, height: Int) {
        flush()
        program = null
        viewMatrix.setView(0f, width.toFloat(), 0f, height.toFloat())
        glViewport(0, 0, width, height)
        glEnable(GL_BLEND)
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
    }

    /**
     * Draws what is batched. Call it at the end of each frame too, before swapping buffers.
     */
    fun flush() {
        val program = program
        if (program != null && floatBuffer.position() > 0) {
            glDrawArrays(GL_TRIANGLES, 0, floatBuffer.position() / program.floatsPerVertex)
        }
        floatBuffer.clear()
    }
}
