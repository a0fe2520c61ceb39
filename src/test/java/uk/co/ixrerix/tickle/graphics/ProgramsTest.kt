/*
 * Tests each shader program by drawing into a hidden GLFW window and reading single pixels back.
 * The window, context and Renderer are set up once for the whole class. Each test starts from a
 * black screen, so an undrawn pixel reads 0. Textures are made lazily, once the context exists,
 * from 0xRRGGBB values with full alpha added, so the pixels read back compare directly against the
 * colour constants.
 */
package uk.co.ixrerix.tickle.graphics

import org.joml.Matrix3x2f
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.lwjgl.glfw.GLFW.*
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11.*
import org.lwjgl.opengl.GL12.GL_UNSIGNED_INT_8_8_8_8
import uk.co.ixrerix.tickle.Pose
import uk.co.ixrerix.tickle.Rect
import uk.co.ixrerix.tickle.graphics.programs.*
import uk.co.ixrerix.tickle.util.ImmutableVector2

/**
 * Draws into a hidden window of 64 by 48 pixels, and reads the pixels back as 0xRRGGBB.
 */
class ProgramsTest {

    companion object {
        private var window = 0L

        @BeforeAll
        @JvmStatic
        fun openWindow() {
            check(glfwInit())
            glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE)
            window = glfwCreateWindow(64, 48, "ProgramsTest", 0, 0)
            glfwMakeContextCurrent(window)
            GL.createCapabilities()
            // Sets the viewport and view matrix to 64 by 48, so drawing coordinates are window
            // pixels.
            Renderer.resize(64, 48)
        }

        @AfterAll
        @JvmStatic
        fun closeWindow() {
            glfwDestroyWindow(window)
            glfwTerminate()
        }

        const val RED = 0xff0000
        const val GREEN = 0x00ff00
        const val BLUE = 0x0000ff
        const val WHITE = 0xffffff
    }

    private fun pixel(x: Int, y: Int): Int {
        // Draws anything still batched, so that the pixel read sees it.
        Renderer.flush()
        val rgba = IntArray(1)
        glReadPixels(x, y, 1, 1, GL_RGBA, GL_UNSIGNED_INT_8_8_8_8, rgba)
        // With GL_UNSIGNED_INT_8_8_8_8 the value is packed 0xRRGGBBAA; shifting out the alpha byte
        // leaves 0xRRGGBB.
        return rgba[0] ushr 8
    }

    /**
     * Each colour is shifted left a byte and given full alpha; the height is the number of colours
     * divided by the width.
     */
    private fun texture(width: Int, vararg rgb: Int) =
            Texture(width, rgb.size / width, IntArray(rgb.size) { (rgb[it] shl 8) or 0xff })

    // First row red, green; second row blue, white.
    private val image by lazy { texture(2, RED, GREEN, BLUE, WHITE) }

    private val gradient by lazy { texture(2, RED, BLUE) }

    // A strip 60 wide and 40 high, from (0, 4): uv.x runs along it, uv.y across it.
    private val strip = listOf(0 to 4, 60 to 4, 60 to 44, 60 to 44, 0 to 44, 0 to 4)
            .map { ImmutableVector2(it.first.toFloat(), it.second.toFloat()) }
    private val stripUVs = listOf(0 to 0, 1 to 0, 1 to 1, 1 to 1, 0 to 1, 0 to 0)
            .map { ImmutableVector2(it.first.toFloat(), it.second.toFloat()) }

    @BeforeEach
    fun clear() {
        glClearColor(0f, 0f, 0f, 1f)
        glClear(GL_COLOR_BUFFER_BIT)
    }

    @Test
    fun textureProgramDrawsPosesRightSideUp() {
        val program = TextureProgram()
        program.setup(image)
        // Scaled by 4 about its centre, at (10, 10): it covers 6..14 both ways.
        program.drawPose(Pose(image, Rect(0f, 0f, 2f, 2f), 1f, 1f), 10f, 10f, ImmutableVector2(4f, 4f))
        // The region from (1, 0) to (2, 1) is the bottom right pixel as seen, white. With no
        // offset or scale it fills only the pixel at (30, 10).
        program.drawPose(Pose(image, Rect(1f, 0f, 2f, 1f)), 30f, 10f)
        // Texture coordinates 0..0.5 both ways pick the first row's first pixel, red, stretched
        // over 40..44 by 0..4.
        program.draw(40f, 0f, 44f, 4f, 0f, 0f, 0.5f, 0.5f)
        assertEquals(listOf(RED, GREEN, BLUE, WHITE), listOf(pixel(7, 13), pixel(13, 13), pixel(7, 7), pixel(13, 7)))
        // Pixel 14 reads empty too, since the pose ends at 14 and so covers pixels 6 to 13.
        assertEquals(0, pixel(5, 10))
        assertEquals(0, pixel(14, 10))
        assertEquals(WHITE, pixel(30, 10))
        assertEquals(0, pixel(31, 10))
        assertEquals(RED, pixel(43, 3))
    }

    @Test
    fun transformedTextureProgramTintsAndMoves() {
        val program = TransformedTextureProgram()
        program.setup(image, Color(1f, 0.5f, 0f), Matrix3x2f().translation(20f, 30f))
        // Scaled by 2 and moved by the matrix, the pose covers 20..24 by 30..34; (23, 31) is in
        // its bottom right quarter, white tinted to orange. The mask ignores the low bits of
        // green, where the half tint is rounded.
        program.drawPose(Pose(image, Rect(0f, 0f, 2f, 2f)), 0f, 0f, ImmutableVector2(2f, 2f))
        assertEquals(0xff8000, pixel(23, 31) and 0xfff0ff)
        assertEquals(0, pixel(1, 1))

        // Half transparent white over the tinted green (0x008000) top right quarter of the first.
        program.setup(image, Color(1f, 1f, 1f, 0.5f))
        // Texture coordinates 0.5..1 pick the white pixel, drawn at half alpha. Red and blue come
        // to half of full, and green to halfway between full and the tinted green beneath.
        program.draw(22f, 32f, 24f, 34f, 0.5f, 0.5f, 1f, 1f)
        assertEquals(0x80c080, pixel(23, 33) and 0xf0f0f0)

        program.setup(image)
        program.drawPose(Pose(image, Rect(0f, 0f, 2f, 2f)), 0f, 0f)
        // A setup with no tint or matrix draws untinted at the identity, so the blue bottom left
        // pixel lands at the origin.
        assertEquals(listOf(BLUE, RED), listOf(pixel(0, 0), pixel(0, 1)))
    }

    @Test
    fun strokeProgramColoursFromTheGradient() {
        val regular = StrokeProgram(false)
        regular.setup(gradient, 2f)
        regular.draw(strip, stripUVs, true)
        // With 2f the two-colour gradient is crossed twice along the 60-pixel strip, so red and
        // blue alternate every 15 pixels.
        assertEquals(listOf(RED, BLUE, RED, BLUE), listOf(5, 20, 35, 50).map { pixel(it, 20) })

        clear()
        regular.setup(gradient, 1f, Matrix3x2f().translation(2f, 0f))
        regular.draw(strip, stripUVs, false)
        // With false, the colour changes across the strip rather than along it; the matrix moves
        // the strip 2 right, so x = 1 is left empty.
        assertEquals(listOf(0, RED, BLUE), listOf(pixel(1, 10), pixel(3, 10), pixel(3, 40)))

        clear()
        val mirrored = StrokeProgram(true)
        mirrored.setup(gradient, 1f)
        mirrored.draw(strip, stripUVs, true)
        // The mirrored program runs red to blue and back to red over the length.
        assertEquals(listOf(RED, BLUE, BLUE, RED), listOf(5, 20, 35, 55).map { pixel(it, 20) })

        // One uv fewer than points is refused.
        assertThrows<IllegalArgumentException> { regular.draw(strip, stripUVs.drop(1), true) }
    }

    @Test
    fun strokeAntiAliasProgramFadesAtTheSides() {
        for (mirrored in listOf(false, true)) {
            clear()
            val program = StrokeAntiAliasProgram(mirrored)
            program.setup(gradient, 0.25f, 1f)
            program.draw(strip, stripUVs, true)
            assertEquals(RED, pixel(5, 24))
            // s = 1.5 / 40 at the first row, so the fuzz is 1.5 / 40 / 0.25 = 0.15 of full red.
            assertEquals(38.0, (pixel(5, 5) shr 16).toDouble(), 2.0)
            assertEquals(38.0, (pixel(5, 42) shr 16).toDouble(), 2.0)
            // The mirrored program returns to red at the far end, while the other ends blue.
            assertEquals(if (mirrored) RED else BLUE, pixel(55, 24))
        }
    }

    @Test
    fun shaderErrorsAreReported() {
        val error = assertThrows<IllegalStateException> {
            // The bad statement fails to compile, and error() throws IllegalStateException with
            // the shader log in its message.
            object : ShaderProgram("#version 120\nvoid main() { nonsense; }", "#version 120\nvoid main() {}", 2) {}
        }
        assertTrue("nonsense" in error.message!!, error.message)
    }
}
