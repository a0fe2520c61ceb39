/*
 * Draws plain textured quads with no tint and no model matrix, so positions go straight through
 * the view matrix. After setup binds a texture and sets the position-and-uv layout, each draw call
 * appends two triangles (six vertices of four floats) to Renderer.floatBuffer. The pose overloads
 * work out the quad corners from a pose's offset and pixel size, take the texture coordinates from
 * pose.rect, and optionally scale them. The raw draw takes the corners and texture coordinates
 * directly.
 */
package uk.co.ixrerix.tickle.graphics.programs

import uk.co.ixrerix.tickle.Pose
import uk.co.ixrerix.tickle.graphics.Renderer
import uk.co.ixrerix.tickle.graphics.Texture
import uk.co.ixrerix.tickle.util.IVector2

/**
 * The simplest textured objects possible. No tinting and no model matrix.
 */
class TextureProgram : ShaderProgram(VERTEX, FRAGMENT, 4) {

    fun setup(texture: Texture) {
        Texture.unbind()
        enablePositionUV()
        texture.bind()
    }

    /**
     * The pose offset is the anchor, so x 100, offsetX 8 and width 16 give left 92 and right 108.
     */
    fun drawPose(pose: Pose, x: Float, y: Float) {

        val left = x - pose.offsetX
        val bottom = y - pose.offsetY
        val right = left + pose.pixelRect.width
        val top = bottom + pose.pixelRect.height

        val tLeft = pose.rect.left
        val tRight = pose.rect.right
        val tBottom = pose.rect.bottom
        val tTop = pose.rect.top

        requiredTriangles(2)

        // The first triangle is (left,bottom), (right,bottom), (right,top), and the second is
        // (right,top), (left,top), (left,bottom). Both share the diagonal and have the same
        // winding.
        Renderer.floatBuffer.put(left).put(bottom).put(tLeft).put(tBottom)
                .put(right).put(bottom).put(tRight).put(tBottom)
                .put(right).put(top).put(tRight).put(tTop)

                .put(right).put(top).put(tRight).put(tTop)
                .put(left).put(top).put(tLeft).put(tTop)
                .put(left).put(bottom).put(tLeft).put(tBottom)
    }

    /**
     * The offset is scaled as well, so the anchor stays at x. For example, scale.x -1 with x 100,
     * offsetX 8 and width 16 gives left 108 and right 92, which flips the quad about x.
     */
    fun drawPose(pose: Pose, x: Float, y: Float, scale: IVector2) {
        val left = x - pose.offsetX * scale.x
        val bottom = y - pose.offsetY * scale.y
        val right = left + pose.pixelRect.width * scale.x
        val top = bottom + pose.pixelRect.height * scale.y

        val tLeft = pose.rect.left
        val tRight = pose.rect.right
        val tBottom = pose.rect.bottom
        val tTop = pose.rect.top

        requiredTriangles(2)

        Renderer.floatBuffer.put(left).put(bottom).put(tLeft).put(tBottom)
                .put(right).put(bottom).put(tRight).put(tBottom)
                .put(right).put(top).put(tRight).put(tTop)

                .put(right).put(top).put(tRight).put(tTop)
                .put(left).put(top).put(tLeft).put(tTop)
                .put(left).put(bottom).put(tLeft).put(tBottom)
    }

    /**
     * Emits the same two-triangle layout as drawPose, using the caller's corners and texture
     * coordinates unchanged.
     */
    fun draw(
            left: Float,
            bottom: Float,
            right: Float,
            top: Float,
            tLeft: Float,
            tBottom: Float,
            tRight: Float,
            tTop: Float) {


        requiredTriangles(2)

        Renderer.floatBuffer.put(left).put(bottom).put(tLeft).put(tBottom)
                .put(right).put(bottom).put(tRight).put(tBottom)
                .put(right).put(top).put(tRight).put(tTop)

                .put(right).put(top).put(tRight).put(tTop)
                .put(left).put(top).put(tLeft).put(tTop)
                .put(left).put(bottom).put(tLeft).put(tBottom)
    }

    companion object {
        /**
         * Only viewMatrix is applied here, unlike the transformed variant.
         */
        private val VERTEX = """#version 120

attribute vec2 position;
attribute vec2 uv;

uniform mat3 viewMatrix;

varying vec2 textureCoord;

void main() {
    textureCoord = uv;

    gl_Position = vec4( viewMatrix * vec3(position, 1.0), 1.0);
}
"""

        private val FRAGMENT = """#version 120

varying vec2 textureCoord;

uniform sampler2D texImage;

void main() {
    gl_FragColor = texture2D(texImage, textureCoord);
}
"""
    }

}
