/*
 * Draws textured strokes with a color taken from a gradient texture along one coordinate, with no
 * edge fading. This makes it the lighter sibling of the anti-aliased stroke program. Callers run
 * setup to set the repeat uniform, the one-coordinate attribute layout, the model matrix and the
 * wrap modes, and then run draw, which appends three floats per vertex to Renderer.floatBuffer.
 * The mirrored flag selects a fragment shader that plays each gradient repeat forward and then
 * back, and it clamps S instead of repeating it.
 */
package uk.co.ixrerix.tickle.graphics.programs

import org.joml.Matrix3x2f
import org.lwjgl.opengl.GL11.*
import org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE
import uk.co.ixrerix.tickle.graphics.Renderer
import uk.co.ixrerix.tickle.graphics.Texture
import uk.co.ixrerix.tickle.util.IVector2

class StrokeProgram(val mirrored: Boolean)
    : ShaderProgram(VERTEX, if (mirrored) MIRRORED else REGULAR, 3) {

    val repeatLocation = getUniformLocation("repeat")

    fun setup(texture: Texture, repeat: Float, modelMatrix: Matrix3x2f? = null) {
        // Each vertex has a single texture coordinate rather than a pair, which matches the three
        // floats per vertex that draw writes.
        enablePositionU()
        setUniform(repeatLocation, repeat)
        setModelMatrix(modelMatrix)

        texture.bind()
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT)
        if (mirrored) {
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        } else {
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT)
        }
    }

    /**
     * Points and uvs must be the same length, and requiredVertices runs before anything is
     * written.
     */
    fun draw(points: List<IVector2>, uvs: List<IVector2>, along: Boolean) {
        if (points.size != uvs.size) {
            throw IllegalArgumentException("vertices size ${points.size} != uvs size ${uvs.size}")
        }
        requiredVertices(points.size)

        for ((index, point) in points.withIndex()) {
            val uv = uvs[index]
            // The along flag chooses which uv component becomes the one gradient coordinate u.
            Renderer.floatBuffer.put(point.x).put(point.y).put(if (along) uv.x else uv.y)
        }

    }

    companion object {

        private val VERTEX = """#version 120

attribute vec2 position;
attribute float u;

uniform mat3 viewMatrix;
uniform mat3 modelMatrix;

varying float t;

void main() {
    t = u;
    gl_Position = vec4( viewMatrix * modelMatrix * vec3(position, 1.0), 1.0);
}
"""

        private val REGULAR = """#version 120

uniform float repeat; // Number of times to repeat the gradient.

varying float t; // 0 = Left/Start 1 = Right/End (for the gradient)

uniform sampler2D gradient; // The 1D gradient texture
                     
void main() {
    // Calculate the color based on `t` value and the gradient texture
    float tColor = repeat * t;
    tColor -= floor(tColor);
    gl_FragColor = texture2D( gradient, vec2(tColor, 0.5) );
}"""

        /**
         * With repeat 2, t 0.25 gives tColor 0.5 and tMirrored 1, which is the far end of the
         * gradient.
         */
        private val MIRRORED = """#version 120

uniform float repeat; // Number of times to repeat the gradient.

varying float t; // 0 = Left/Start 1 = Right/End (for the gradient)

uniform sampler2D gradient; // The 1D gradient texture

void main() {
     // Calculate the color based on `t` value and the gradient texture
    float tColor = repeat * t;
    tColor -= floor(tColor);
    float tMirrored = 1 - abs(tColor - 0.5) * 2;
    gl_FragColor = texture2D( gradient, vec2(tMirrored, 0.5) );
}"""

    }
}
