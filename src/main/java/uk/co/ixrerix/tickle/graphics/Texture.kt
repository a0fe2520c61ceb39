/*
 * Uploads pixels to an OpenGL texture with nearest filtering, and binds it through Renderer, which
 * keeps track of the bound texture. A bind to the texture already bound does nothing, and a bind
 * to any other texture first draws the batch made with the old one.
 */
package uk.co.ixrerix.tickle.graphics

import org.lwjgl.opengl.GL11.*
import org.lwjgl.opengl.GL12.GL_UNSIGNED_INT_8_8_8_8

/**
 * An OpenGL texture, made from pixels given row by row, each an Int 0xRRGGBBAA.
 */
class Texture(val width: Int, val height: Int, pixels: IntArray) {

    private val handle = glGenTextures()

    init {
        bind()
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST)
        // GL_UNSIGNED_INT_8_8_8_8 reads each Int as one packed value with red in the top byte,
        // which matches 0xRRGGBBAA whatever the byte order.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_INT_8_8_8_8, pixels)
    }

    fun bind() {
        // The batch is flushed before switching, because its vertices were meant to sample the
        // texture bound before.
        if (Renderer.texture !== this) {
            Renderer.flush()
            Renderer.texture = this
            glBindTexture(GL_TEXTURE_2D, handle)
        }
    }

    companion object {
        fun unbind() {
            Renderer.flush()
            Renderer.texture = null
            glBindTexture(GL_TEXTURE_2D, 0)
        }
    }
}
