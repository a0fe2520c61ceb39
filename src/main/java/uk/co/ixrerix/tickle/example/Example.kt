/*
 * Prints each step of a short text edit, then opens a fixed 640 by 480 window and, each frame,
 * draws one pose with each texture program and one mesh with each stroke program. The OpenGL
 * context must be current, and its capabilities created, before Renderer.resize, the textures or
 * the programs are made, since each of them issues GL calls. The frame ends by flushing the
 * Renderer, then swapping buffers and polling events, until the window is asked to close.
 */
package uk.co.ixrerix.tickle.example

import org.joml.Matrix3x2f
import org.lwjgl.glfw.GLFW.*
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11.*
import uk.co.ixrerix.tickle.Pose
import uk.co.ixrerix.tickle.Rect
import uk.co.ixrerix.tickle.control.HighlightRange
import uk.co.ixrerix.tickle.control.TextDocument
import uk.co.ixrerix.tickle.graphics.Color
import uk.co.ixrerix.tickle.graphics.Renderer
import uk.co.ixrerix.tickle.graphics.Texture
import uk.co.ixrerix.tickle.graphics.programs.StrokeAntiAliasProgram
import uk.co.ixrerix.tickle.graphics.programs.StrokeProgram
import uk.co.ixrerix.tickle.graphics.programs.TextureProgram
import uk.co.ixrerix.tickle.graphics.programs.TransformedTextureProgram
import uk.co.ixrerix.tickle.path.Mesh
import uk.co.ixrerix.tickle.util.ImmutableVector2

/**
 * Uses the library as a game would: edits a text document, printing each step, then draws a
 * texture and a thick line with each of the shader programs, in a window, until it is closed.
 */
fun main() {
    editDocument()

    check(glfwInit())
    glfwWindowHint(GLFW_RESIZABLE, GLFW_FALSE)
    val window = glfwCreateWindow(640, 480, "Tickle example", 0, 0)
    glfwMakeContextCurrent(window)
    GL.createCapabilities()
    // Must come before any program is used: use() loads Renderer.viewMatrix into a program the
    // first time it becomes current, so the matrix has to be set up first.
    Renderer.resize(640, 480)

    // A 4 by 4 image: a yellow top row over red, with a blue pixel in the bottom left.
    val pixels = IntArray(16) { if (it < 4) 0xffff00ff.toInt() else 0xff0000ff.toInt() }
    // Index 12 is the first pixel of the fourth row, and the texture's last row is shown at the
    // bottom, so this is the bottom left pixel.
    pixels[12] = 0x0000ffff
    val texture = Texture(4, 4, pixels)
    // The offset (2, 2) is the centre of the 4 by 4 region, so the pose is drawn centred on the
    // point given; scaled by 32 it spans 128 pixels, e.g. 96..224 across at x 160.
    val pose = Pose(texture, Rect(0f, 0f, 4f, 4f), 2f, 2f)
    val gradient = Texture(3, 1, intArrayOf(0xff0000ff.toInt(), 0xffff00ff.toInt(), 0x00ff00ff))

    // A line 200 long and 20 thick along x, as two triangles: uv.x runs along it, uv.y across.
    val corners = listOf(0 to 0, 1 to 0, 1 to 1, 1 to 1, 0 to 1, 0 to 0)
    // The -10 centres the thickness on y = 0, so the later rotation pivots about the middle of the
    // line's start; the last two arguments are the thickness, 20, and the length, 200.
    val line = Mesh(
            corners.map { ImmutableVector2(it.first * 200f, it.second * 20f - 10f) },
            corners.map { ImmutableVector2(it.first.toFloat(), it.second.toFloat()) },
            20f, 200f)
    // Rotation is about the origin and comes before the translation, so the line turns about its
    // start, which then lands at (60, 80).
    val stroke = line.rotateDegrees(30.0).translate(60f, 80f)
    // Scaling also scales the thickness and length, giving 300 by 30, before the whole mesh is
    // moved.
    val fuzzyStroke = line.scale(1.5f).translate(ImmutableVector2(320f, 120f))

    val textureProgram = TextureProgram()
    val transformedProgram = TransformedTextureProgram()
    val strokeProgram = StrokeProgram(false)
    val strokeAntiAliasProgram = StrokeAntiAliasProgram(true)
    val scale = ImmutableVector2(32f, 32f)

    while (!glfwWindowShouldClose(window)) {
        glClear(GL_COLOR_BUFFER_BIT)

        textureProgram.setup(texture)
        textureProgram.drawPose(pose, 160f, 340f, scale)

        transformedProgram.setup(texture, Color(0.5f, 1f, 1f, 0.7f), Matrix3x2f().translation(460f, 340f).rotate(0.5f))
        // The pose is drawn at (0, 0), so only the matrix places it: translated to (460, 340),
        // then turned by 0.5 radians about that point.
        transformedProgram.drawPose(pose, 0f, 0f, scale)

        strokeProgram.setup(gradient, 2f)
        strokeProgram.draw(stroke.points, stroke.uvs, true)

        strokeAntiAliasProgram.setup(gradient, 0.3f, 1f)
        strokeAntiAliasProgram.draw(fuzzyStroke.points, fuzzyStroke.uvs, true)

        // Without this, the last stroke's triangles would stay batched until the next frame's
        // first setup flushes them, after that frame's clear.
        Renderer.flush()
        glfwSwapBuffers(window)
        glfwPollEvents()
    }
    glfwTerminate()
}

private fun editDocument() {
    val document = TextDocument()
    fun show(step: String) {
        // Each range is printed as from..to, so the output shows how it moved after each edit.
        println("$step: \"${document.text}\" ranges ${document.ranges.map { "${it.from}..${it.to}" }}")
    }
    document.text = "Hello world"
    show("set text")
    document.insert(document.endPosition(), "!")
    show("insert")
    // Columns 6 to 11 of "Hello world!" cover "world". A replace before the range shifts it, so
    // replacing "Hello" with "Goodbye" moves it 2 columns right, to 8..13.
    document.addHighlightRange(HighlightRange(document.position(0, 6), document.position(0, 11)))
    show("highlight \"world\"")
    document.replace(document.position(0, 0), document.position(0, 5), "Goodbye")
    show("replace \"Hello\"")
    document.undo()
    show("undo")
    document.redo()
    show("redo")
}
