/*
 * Draws an Image onto a DrawScope over a LETTERBOX fill, scaled into the rectangle that
 * computeViewport derives from the buffer and canvas sizes.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import org.jetbrains.skia.Image

internal class DrawLetterboxedFallbackFrame(private val canvas: DrawScope) : (Image, Int, Int) -> Unit {
    override fun invoke(image: Image, bufferWidth: Int, bufferHeight: Int) = with(canvas) {
        // Canvas size is a Float and toInt truncates it, so a width of 800.7 becomes 800.
        val viewport = WindowsSkiaSurfaceStrategy.computeViewport(
            bufferWidth, bufferHeight, size.width.toInt(), size.height.toInt(),
        )
        // The canvas is filled first, so the edges the image leaves uncovered show this fill.
        drawRect(WindowsPlayerTuning.LETTERBOX, size = size)
        drawImage(image.toComposeImageBitmap(), dstOffset = IntOffset(viewport.x, viewport.y), dstSize = IntSize(viewport.width, viewport.height))
    }
}
