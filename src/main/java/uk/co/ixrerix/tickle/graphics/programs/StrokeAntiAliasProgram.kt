/*
 * Draws textured strokes whose color comes from a gradient texture sampled along the stroke, with
 * an extra coordinate across the stroke that the fragment shader uses to fade its alpha toward
 * both sides. Callers run setup first to set the uniforms, attribute layout, model matrix and
 * texture wrap modes, and then call draw to append vertices to the shared Renderer.floatBuffer.
 * Each vertex is four floats: a position and two coordinates that the vertex shader hands on as
 * the varyings t and s. The mirrored flag picks both the fragment shader and the horizontal wrap
 * mode.
 */
package uk.co.ixrerix.tickle.graphics.programs

import org.joml.Matrix3x2f
import org.lwjgl.opengl.GL11.*
import org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE
import uk.co.ixrerix.tickle.graphics.Renderer
import uk.co.ixrerix.tickle.graphics.Texture
import uk.co.ixrerix.tickle.util.IVector2

class StrokeAntiAliasProgram(val mirrored: Boolean)
    : ShaderProgram(VERTEX, if (mirrored) MIRRORED else REGULAR, 4) {

    val edgeLocation = getUniformLocation("edge")
    val repeatLocation = getUniformLocation("repeat")

    fun setup(texture: Texture, edge: Float, repeat: Float, modelMatrix: Matrix3x2f? = null) {
        // The shader receives twice the requested edge, so edge 0.1 is stored as 0.2.
        setUniform(edgeLocation, edge * 2)
        setUniform(repeatLocation, repeat)
        enablePositionUV()
        setModelMatrix(modelMatrix)

        texture.bind()
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT)
        // The mirrored shader folds each repeat into 0..1 and back again, so S is clamped. The
        // regular shader takes only the fractional part and uses REPEAT.
        if (mirrored) {
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        } else {
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT)
        }
    }

    fun draw(points: List<IVector2>, uvs: List<IVector2>, along: Boolean) {
        // Each point needs exactly one matching uv, because vertices are written pairwise by
        // index.
        if (points.size != uvs.size) {
            throw IllegalArgumentException("vertices size ${points.size} != uvs size ${uvs.size}")
        }
        // Called before any floats are put into the shared buffer for these vertices.
        requiredVertices(points.size)

        // With along, uv.x drives the gradient (t) and uv.y drives the edge fade (s). Otherwise
        // uv.y feeds both t and s, and uv.x is ignored.
        if (along) {
            for ((index, point) in points.withIndex()) {
                val uv = uvs[index]
                Renderer.floatBuffer.put(point.x).put(point.y).put(uv.x).put(uv.y)
            }
        } else {
            for ((index, point) in points.withIndex()) {
                val uv = uvs[index]
                Renderer.floatBuffer.put(point.x).put(point.y).put(uv.y).put(uv.y)
            }
        }
    }

    companion object {

        private val VERTEX = """#version 120

attribute vec2 position;
attribute vec2 uv;

uniform mat3 viewMatrix;
uniform mat3 modelMatrix;

varying float t;
varying float s;

void main() {
    t = uv.x;
    s = uv.y;
    gl_Position = vec4( viewMatrix * modelMatrix * vec3(position, 1.0), 1.0);
}
"""

        /**
         * Repeat 3 with t 0.5 gives tColor 1.5, which floor reduces to 0.5, so the gradient runs
         * three times over t in 0..1.
         */
        private val REGULAR = """#version 120

uniform float edge; // 0..1 Thickness of the fuzzy edge as a ratio of the line thickness.
uniform float repeat; // Number of times to repeat the gradient.

varying float t; // 0 = Left/Start 1 = Right/End (for the gradient)
varying float s; // 0 = Left 1 = Right (for antialiasing)

uniform sampler2D gradient; // The 1D gradient texture
                     
void main() {
    // Calculate the color based on `t` value and the gradient texture
    float tColor = repeat * t;
    tColor -= floor(tColor);
    vec4 color = texture2D( gradient, vec2(tColor, 0.5) );

    // Fuzz = 1 when s in the range (edge)..(1-edge)
    // But approaches 0 when s approaches 0 or 1
    float fuzz = clamp( 0, 1, ( (1 - abs(s*2 - 1)) / edge) );
    
    gl_FragColor = vec4( color.xyz, color.w * fuzz );
}"""

        /**
         * tMirrored maps tColor 0, 0.5 and 1 to 0, 1 and 0, so each repeat plays the gradient
         * forward and then backward with no jump at the seam.
         */
        private val MIRRORED = """#version 120

uniform float edge; // 0..1 Thickness of the fuzzy edge as a ratio of the line thickness.
uniform float repeat; // Number of times to repeat the gradient.

varying float t; // 0 = Left/Start 1 = Right/End (for the gradient)
varying float s; // 0 = Left 1 = Right (for antialiasing)

uniform sampler2D gradient; // The 1D gradient texture

void main() {
    // Calculate the color based on `t` value and the gradient texture
    float tColor = repeat * t;
    tColor -= floor(tColor);
    float tMirrored = 1 - abs(tColor - 0.5) * 2;
    vec4 color = texture2D( gradient, vec2(tMirrored, 0.5) );

    // Fuzz = 1 when s in the range (edge)..(1-edge)
    // But approaches 0 when s approaches 0 or 1
    float fuzz = clamp( 0, 1, ( (1 - abs(s*2 - 1)) / edge) );

    gl_FragColor = vec4(color.xyz, color.w * fuzz );
}"""
    }
}
