/*
 * Fills the whole DrawScope with LETTERBOX, then draws the Image stretched into the viewport that
 * computeViewport returns for the buffer and canvas sizes.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import org.jetbrains.skia.Image

internal class DrawLetterboxedFrame(private val canvas: DrawScope) : (Image, Int, Int) -> Unit {
    override fun invoke(image: Image, bufferWidth: Int, bufferHeight: Int) = with(canvas) {
        // Float canvas sizes are truncated, so a height of 600.9 is passed as 600.
        val viewport = WindowsSkiaSurfaceStrategy.computeViewport(
            bufferWidth, bufferHeight, size.width.toInt(), size.height.toInt(),
        )
        // The full-size fill covers earlier content outside the viewport before the image is drawn
        // on top.
        drawRect(WindowsPlayerTuning.LETTERBOX, size = size)
        // The image is converted to an ImageBitmap on every call, then drawn at the viewport
        // offset and size.
        drawImage(
            image = image.toComposeImageBitmap(),
            dstOffset = IntOffset(viewport.x, viewport.y),
            dstSize = IntSize(viewport.width, viewport.height),
        )
    }
}
