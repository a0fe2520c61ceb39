package uk.co.ixrerix.tickle.graphics.programs

import org.joml.Matrix3x2f
import org.lwjgl.opengl.GL20.*
import org.lwjgl.system.MemoryUtil.memAddress
import uk.co.ixrerix.tickle.graphics.Color
import uk.co.ixrerix.tickle.graphics.Renderer

/**
 * A linked pair of GLSL shaders. Subclasses put floatsPerVertex floats for each vertex into
 * [Renderer.floatBuffer]. The attribute "position" is at index 0, and "uv" or "u" at index 1.
 * The program is in use from the first call that sets it up, and the batch is drawn before any
 * uniform changes.
 */
abstract class ShaderProgram(vertexShader: String, fragmentShader: String, val floatsPerVertex: Int) {

    val handle = glCreateProgram()

    private val viewMatrixLocation: Int

    private val modelMatrixLocation: Int

    init {
        glAttachShader(handle, compile(GL_VERTEX_SHADER, vertexShader))
        glAttachShader(handle, compile(GL_FRAGMENT_SHADER, fragmentShader))
        glBindAttribLocation(handle, 0, "position")
        glBindAttribLocation(handle, 1, "uv")
        glBindAttribLocation(handle, 1, "u")
        glLinkProgram(handle)
        if (glGetProgrami(handle, GL_LINK_STATUS) == GL_FALSE) {
            error("Shader program failed to link : ${glGetProgramInfoLog(handle)}")
        }
        viewMatrixLocation = getUniformLocation("viewMatrix")
        modelMatrixLocation = getUniformLocation("modelMatrix")
    }

    private fun compile(type: Int, source: String): Int {
        val shader = glCreateShader(type)
        glShaderSource(shader, source)
        glCompileShader(shader)
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
            error("Shader failed to compile : ${glGetShaderInfoLog(shader)}")
        }
        return shader
    }

    fun getUniformLocation(name: String) = glGetUniformLocation(handle, name)

    /**
     * Draws what is batched, then makes this the program in use.
     */
    private fun use() {
        Renderer.flush()
        if (Renderer.program !== this) {
            Renderer.program = this
            glUseProgram(handle)
            setMatrix(viewMatrixLocation, Renderer.viewMatrix)
        }
    }

    private fun setMatrix(location: Int, matrix: Matrix3x2f) {
        glUniformMatrix3fv(location, false, matrix.get3x3(FloatArray(9)))
    }

    fun setUniform(location: Int, value: Float) {
        use()
        glUniform1f(location, value)
    }

    fun setUniform(location: Int, color: Color) {
        use()
        glUniform4f(location, color.red, color.green, color.blue, color.alpha)
    }

    fun setModelMatrix(modelMatrix: Matrix3x2f?) {
        use()
        setMatrix(modelMatrixLocation, modelMatrix ?: Matrix3x2f())
    }

    private fun enableAttribute(index: Int, size: Int, offset: Int) {
        glEnableVertexAttribArray(index)
        glVertexAttribPointer(index, size, GL_FLOAT, false, floatsPerVertex * Float.SIZE_BYTES, memAddress(Renderer.floatBuffer, offset))
    }

    fun enablePositionUV() {
        use()
        enableAttribute(0, 2, 0)
        enableAttribute(1, 2, 2)
    }

    fun enablePositionU() {
        use()
        enableAttribute(0, 2, 0)
        enableAttribute(1, 1, 2)
    }

    /**
     * Makes room for n vertices in [Renderer.floatBuffer], drawing what it holds when there is not.
     */
    fun requiredVertices(n: Int) {
        if (Renderer.floatBuffer.remaining() < n * floatsPerVertex) {
            Renderer.flush()
        }
    }

    fun requiredTriangles(n: Int) = requiredVertices(n * 3)

    companion object {
        val white = Color(1f, 1f, 1f, 1f)
    }
}
