/*
 * Draws textured quads like the plain texture program, but each fragment is multiplied by a color
 * uniform and each vertex goes through a model matrix before the view matrix. Setup binds the
 * texture, sets the position-and-uv layout, stores the tint (white when none is given) and sets
 * the model matrix. The drawPose and draw calls then append two triangles of four floats per
 * vertex to Renderer.floatBuffer. The tint and matrix from setup apply to every quad drawn until
 * setup runs again.
 */
package uk.co.ixrerix.tickle.graphics.programs

import org.joml.Matrix3x2f
import uk.co.ixrerix.tickle.Pose
import uk.co.ixrerix.tickle.graphics.Color
import uk.co.ixrerix.tickle.graphics.Renderer
import uk.co.ixrerix.tickle.graphics.Texture
import uk.co.ixrerix.tickle.util.IVector2

/**
 * Adds a local model matrix transformation and color tinting to [TextureProgram].
 */
class TransformedTextureProgram : ShaderProgram(VERTEX, FRAGMENT, 4) {

    /**
     * Uniform location for the tint that the fragment shader multiplies into the texture sample.
     */
    val colorLocation = getUniformLocation("color")

    fun setup(texture: Texture, tint: Color? = null, modelMatrix: Matrix3x2f? = null) {
        texture.bind()
        enablePositionUV()
        // A null tint falls back to white.
        setUniform(colorLocation, tint ?: white)
        setModelMatrix(modelMatrix)
    }

    /**
     * Corners are computed in local space around x and y, and modelMatrix then transforms them on
     * the GPU.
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
     * This is the unscaled form: x 100, offsetX 8 and width 16 give left 92 and right 108.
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

        Renderer.floatBuffer.put(left).put(bottom).put(tLeft).put(tBottom)
                .put(right).put(bottom).put(tRight).put(tBottom)
                .put(right).put(top).put(tRight).put(tTop)

                .put(right).put(top).put(tRight).put(tTop)
                .put(left).put(top).put(tLeft).put(tTop)
                .put(left).put(bottom).put(tLeft).put(tBottom)
    }

    /**
     * Corners and texture coordinates are written as given, and they are still subject to the tint
     * and model matrix from setup.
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
         * The model matrix is applied to the position first and the view matrix second.
         */
        private val VERTEX = """#version 120

attribute vec2 position;
attribute vec2 uv;

uniform mat3 viewMatrix;
uniform mat3 modelMatrix;

varying vec2 textureCoord;

void main() {
    textureCoord = uv;

    gl_Position = vec4( viewMatrix * modelMatrix * vec3(position, 1.0), 1.0);
}
"""

        /**
         * The tint multiplies every channel of the sample, alpha included.
         */
        private val FRAGMENT = """#version 120

varying vec2 textureCoord;

uniform sampler2D texImage;
uniform vec4 color;

void main() {
    gl_FragColor = color * texture2D(texImage, textureCoord);
}
"""
    }

}
