/*
 * Shows a player's video on Windows by drawing the player's native frame buffers into a Compose
 * Canvas through Skia. Render needs a ComposeWindow, attaches the player to the current host and
 * loads the window's Skiko context on an IO thread, rendering nothing until that context has a GPU
 * object. A timed loop bumps a counter that makes the Canvas redraw. Each redraw wires the
 * registry's consumer to the producer, takes the front buffer index, snapshots the matching
 * surface and draws it scaled to fit. When any step yields no surface, the last good frame is
 * drawn instead, and the caller's controls are layered on top.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import java.awt.Rectangle
import kotlin.math.roundToInt
import com.mossip.auraplayer.engine.AuraPlayer
import com.mossip.auraplayer.engine.Model2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.skia.ContentChangeMode
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect

internal object WindowsSkiaSurfaceStrategy : VideoSurfaceStrategy {

    /**
     * Shared by every drawFrame call. Anti-aliasing smooths the edges of the scaled frame.
     */
    private val paint = Paint().apply { isAntiAlias = true }
    /**
     * Bilinear filtering without mipmaps, used when the frame is scaled up or down.
     */
    private val sampling = FilterMipmap(FilterMode.LINEAR, MipmapMode.NONE)

    @Composable
    override fun Render(
        player: AuraPlayer,
        modifier: Modifier,
        controls: @Composable BoxScope.() -> Unit,
    ) {
        val window = LocalComposeWindow.current
            ?: error("AuraPlayerSurface (Windows) requires a ComposeWindow — wrap your content in AuraPlayerHost(window) { ... }")

        val hostState = LocalAuraHost.current
        DisposableEffect(player, hostState) {
            if (hostState != null) player.setHost(hostState)
            // With no host, the effect registers nothing and has an empty dispose.
            if (hostState != null) DisposeHost(player, hostState) else onDispose { }
        }

        // Acquire the Skiko context off the main thread.
        val skikoState = remember { mutableStateOf<WindowSkikoContext?>(null) }
        LaunchedEffect(window) {
            skikoState.value = withContext(Dispatchers.IO) {
                // A failed lookup becomes null, so the early return below keeps skipping
                // rendering, controls included.
                runCatching { resolveSkikoContext(window) }.getOrNull()
            }
        }
        val skiko = skikoState.value
        val gr = skiko?.gr ?: return

        // Keyed on the device pointer, so a new Skiko device retires the consumer built for the
        // old one.
        DisposableEffect(player, skiko.devicePtr) {
            RetireConsumerOnDispose(player, skiko.devicePtr)
        }

        // Redraw loop: bumping the tick invalidates the Canvas.
        val tick = remember { mutableStateOf(0) }
        LaunchedEffect(player) {
            while (true) {
                withFrameNanos { }
                // Each pass waits for a frame and then 30 ms, so redraws come no faster than about
                // one per 30 ms plus a frame.
                delay(30)
                tick.value++
            }
        }

        // Keeps the last drawn frame so a missing surface doesn't show black.
        val lastGood = remember { LastGoodFrame() }

        Box(modifier.background(Color.Black)) {
            Canvas(Modifier.fillMaxSize()) {
                // Reading the state here subscribes the draw phase, so each bump redraws only the
                // Canvas.
                tick.value  // invalidation trigger for Compose

                // During shutdown only redraw the last good frame.
                if (WindowsVideoRegistry.shuttingDown) { lastGood.draw(DrawLetterboxedFrame(this)); return@Canvas }

                WindowsVideoRegistry.drainDisposals()
                // Wire the consumer before acquiring the front buffer index.
                val producer = WindowsVideoRegistry.producerFor(player)
                val consumer = WindowsVideoRegistry.consumerFor(player, skiko.devicePtr)
                val wireResult = runCatching { WindowsVideoRegistry.ensureConsumerWired(consumer, producer, gr) }
                wireResult.onFailure { println("AuraPlayer: wiring failed: $it") }
                val wired = wireResult.isSuccess

                // An index with no matching surface, or an unwired consumer, gives null and falls
                // through to the last good frame.
                val idx = Model2.acquireFront(player.nativeCtx)
                val surface = if (wired) consumer.surface.getOrNull(idx) else null

                debugFrameCounter++
                if (debugFrameCounter % 30 == 0) {
                }

                if (surface != null && consumer.wiredW != 0 && consumer.wiredH != 0) {
                    // The pixels are written outside Skia, so the surface is told they changed
                    // before the snapshot. RETAIN keeps the contents.
                    surface.notifyContentWillChange(ContentChangeMode.RETAIN)
                    val img = surface.makeImageSnapshot()
                    // The frame is stored before drawing, so later fallbacks repeat this frame.
                    lastGood.update(img, consumer.wiredW, consumer.wiredH)
                    drawFrame(img, consumer.wiredW, consumer.wiredH)
                } else {
                    lastGood.draw(DrawLetterboxedFallbackFrame(this))
                }
            }
            controls()
        }
    }

    private var debugFrameCounter = 0

    /**
     * The largest rectangle of the buffer's aspect ratio that fits in the canvas, centred, in
     * whole pixels.
     */
    fun computeViewport(bufferW: Int, bufferH: Int, canvasW: Int, canvasH: Int): Rectangle {
        // The smaller ratio keeps both sides inside the canvas. Example: buffer 1920x1080 in
        // canvas 1000x1000 gives scale 0.5208, w 1000, h 563 (562.5 rounded), y (1000-563)/2 =
        // 218.
        val scale = minOf(canvasW.toDouble() / bufferW, canvasH.toDouble() / bufferH)
        val w = (bufferW * scale).roundToInt()
        val h = (bufferH * scale).roundToInt()
        return Rectangle((canvasW - w) / 2, (canvasH - h) / 2, w, h)
    }

    private fun DrawScope.drawFrame(image: Image, w: Int, h: Int) {
        val nc = drawContext.canvas.nativeCanvas

        val sw = w.toFloat(); val sh = h.toFloat()
        val dw = size.width; val dh = size.height
        val srcAR = sw / sh; val dstAR = dw / dh
        val scale: Float
        val ox: Float; val oy: Float
        // A wider source fills the width and is centred vertically. Example: 1920x1080 on 800x800
        // gives scale 0.4167, height 450, oy 175.
        if (srcAR > dstAR) {
            scale = dw / sw; ox = 0f; oy = (dh - sh * scale) / 2f
        } else {
            scale = dh / sh; ox = (dw - sw * scale) / 2f; oy = 0f
        }

        // save/restore keeps the translate and scale from reaching later draws on the same canvas,
        // such as the controls.
        nc.save()
        nc.translate(ox, oy)
        nc.scale(scale, scale)
        nc.drawImageRect(image, Rect.makeWH(sw, sh), Rect.makeWH(sw, sh), sampling, paint, true)
        nc.restore()
    }
}
