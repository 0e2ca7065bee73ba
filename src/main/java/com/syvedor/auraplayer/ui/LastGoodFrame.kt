package com.syvedor.auraplayer.ui

import org.jetbrains.skia.Image

/**
 * Keeps the last frame that was delivered. `null` until the first frame arrives;
 * drawn so that a render without a new frame shows the last image instead of
 * nothing.
 *
 * When a frame is replaced by a different image, the displaced image is closed.
 */
internal class LastGoodFrame {
  private var image: Image? = null
  private var w = 0
  private var h = 0

  /**
   * Records the new frame and closes the displaced image, unless it is the same
   * image; errors while closing are ignored.
   */
  fun update(
    img: Image,
    width: Int,
    height: Int,
  ) {
    val old = image
    image = img
    w = width
    h = height
    // Delivering the same image again must not close it, since it remains the current frame.
    if (old !== img) {
      // A failing close is swallowed; the new frame is already recorded.
      runCatching { old?.close() }
    }
  }

  /**
   * Passes the current frame and its size to [drawFrame]; no-op before the first
   * frame.
   */
  fun draw(drawFrame: (Image, Int, Int) -> Unit) {
    image?.let { drawFrame(it, w, h) }
  }
}
