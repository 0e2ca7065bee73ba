package com.syvedor.auraplayer.ui

import org.jetbrains.skia.Image

/**
 * Holds the most recent frame so the anchor keeps showing the LAST image while a new one is
 * pending. [update] closes the image it replaces.
 */
internal class LastGoodFrameMac {
    private var image: Image? = null
    private var w = 0
    private var h = 0

    fun update(img: Image, width: Int, height: Int) {
        val old = image
        image = img
        w = width
        h = height
        // Identity check: re-submitting the current image must not close the frame that is now
        // being shown.
        if (old !== img) runCatching { old?.close() }
    }

    /** Drops and closes the retained frame; nothing is drawn until the next [update]. */
    fun clearRetainedFrame() {
        runCatching { image?.close() }
        image = null
    }

    fun draw(drawFrame: (Image, Int, Int) -> Unit) {
        // Draws nothing until the first update; afterwards the last image keeps being drawn.
        image?.let { drawFrame(it, w, h) }
    }
}
