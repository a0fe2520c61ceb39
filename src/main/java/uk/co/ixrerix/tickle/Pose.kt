package uk.co.ixrerix.tickle

import uk.co.ixrerix.tickle.graphics.Texture

class Rect(val left: Float, val bottom: Float, val right: Float, val top: Float) {
    val width get() = right - left
    val height get() = top - bottom
}

/**
 * A region of a texture. [pixelRect] is in the texture's pixels, measured from the bottom left of
 * the image as it is seen, so the image's first row of pixels is at the top.
 * The point (offsetX, offsetY) of the region is the one placed at the x, y where it is drawn.
 */
class Pose(val texture: Texture, val pixelRect: Rect, val offsetX: Float = 0f, val offsetY: Float = 0f) {

    /**
     * The region in texture coordinates. The texture's first row is at 0, so bottom and top are
     * counted down from 1.
     */
    val rect = Rect(
            pixelRect.left / texture.width, 1 - pixelRect.bottom / texture.height,
            pixelRect.right / texture.width, 1 - pixelRect.top / texture.height)
}
