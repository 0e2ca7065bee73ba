package com.syvedor.auraplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import com.mossip.auraplayer.engine.AuraPlayer
import com.mossip.auraplayer.engine.Model2
import org.jetbrains.skia.ContentChangeMode
import org.jetbrains.skia.DirectContext
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect

/**
 * macOS implementation of [VideoSurfaceStrategy]: snapshots the Skia surface the
 * player's consumer has wired for the current front index and draws it scaled to fit,
 * falling back to the last good frame when no surface is ready.
 */
internal object MacSkiaSurfaceStrategy : VideoSurfaceStrategy {

    private val paint = Paint().apply { isAntiAlias = true }
    private val sampling = FilterMipmap(FilterMode.LINEAR, MipmapMode.NONE)

    // Counts drawn frames; the every-30th-frame hook does nothing.
    private var debugFrameCounter = 0

    @Composable
    override fun Render(
        player: AuraPlayer,
        modifier: Modifier,
        controls: @Composable BoxScope.() -> Unit,
    ) {
        // Throw if no ComposeWindow (we need the context).
        val composeWindow = LocalComposeWindow.current ?: error(
            "AuraPlayerSurface (macOS) requires a ComposeWindow — " +
                "wrap your content in AuraPlayerHost(window) { ... }"
        )
        // Host wiring: bind the player to the host while this surface is composed,
        // release it on dispose.
        val hostState = LocalAuraHost.current
        DisposableEffect(player, hostState) {
            if (hostState != null) player.setHost(hostState)
            if (hostState != null) DisposeHost(player, hostState) else onDispose { }
        }

        val skikoState = remember { mutableStateOf<MacSkikoContext?>(null) }

        LaunchedEffect(composeWindow) { skikoState.value = resolveMacSkikoContext(composeWindow) }

        // Nothing is drawn until initSkiko stores a context with a non-null gr. The state write
        // recomposes, and this point is passed again.
        val context = skikoState.value ?: return
        val gr = context.gr ?: return
        val devicePtr = context.devicePtr

        // Tied to the player and the device; released when leaving the composition.
        DisposableEffect(player, devicePtr) {
            onDispose { MacVideoRegistry.retireConsumer(player, devicePtr) }
        }

        val tickState = remember { mutableStateOf(0) }
        LaunchedEffect(player) { tickEachFrame(tickState) }

        val lastGood = remember { LastGoodFrameMac() }

        Box(
            modifier = modifier.background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(
                modifier = Modifier.fillMaxSize(),
                onDraw = remember(lastGood, player, devicePtr, gr) {
                    { renderFrame(lastGood, player, devicePtr, tickState, gr, this) }
                },
            )
            // Box stacks later children above earlier ones, so the controls are drawn over the
            // video.
            controls()
        }
    }

    /**
     * Renders a single video frame onto [scope].
     *
     * Snapshots the consumer's surface at the current front index; if wiring failed or
     * no surface is ready, the last good frame is drawn instead.
     *
     * @param lastGood    last successfully-rendered frame for fallback.
     * @param player      source player.
     * @param devicePtr   device pointer of the SKIKO context (identifies the consumer).
     * @param tickState   tick read so the draw re-runs whenever it changes.
     * @param gr          Skia direct context of the window.
     * @param scope       Compose DrawScope for this frame.
     */
    private fun renderFrame(
        lastGood: LastGoodFrameMac,
        player: AuraPlayer,
        devicePtr: Long,
        tickState: MutableState<Int>,
        gr: DirectContext,
        scope: DrawScope,
    ) {
        // Reading the state inside the draw lambda subscribes this draw phase to it, so every
        // change made by pumpTicks redraws the canvas without recomposing.
        tickState.value // re-run this draw on every tick
        // Once shutdown has begun, do no native wiring and no draining of disposals;
        // only redraw the last good frame.
        if (MacVideoRegistry.shuttingDown) {
            lastGood.draw { img, w, h -> drawFrame(scope, img, w, h) }
            return
        }
        MacVideoRegistry.drainDisposals()

        val producer = MacVideoRegistry.producerFor(player)
        val consumer = MacVideoRegistry.consumerFor(player, devicePtr)
        // If wiring throws, fall through to the lastGood fallback.
        val wired = runCatching {
            MacVideoRegistry.ensureConsumerWired(consumer, producer, gr)
        }.onFailure { error -> println("AuraPlayer: wiring failed: $error") }.isSuccess

        // Surface of the producer's current front index.
        val frontIdx = Model2.acquireFront(player.nativeCtx)
        // getOrNull yields null when the front index is outside the consumer's surfaces, which
        // sends the draw to the fallback.
        val s = if (wired) consumer.surface.getOrNull(frontIdx) else null

        if (++debugFrameCounter % 30 == 0) {
        }

        // A zero wired size would make the aspect division in drawFrame infinite or NaN, so that
        // case falls back to the last good frame.
        if (s != null && consumer.wiredW != 0 && consumer.wiredH != 0) {
            // Skia keeps a cached snapshot until it is told the content changed; without this
            // call, makeImageSnapshot could hand back an image of an earlier frame. RETAIN keeps
            // the existing pixels.
            s.notifyContentWillChange(ContentChangeMode.RETAIN)
            val img = s.makeImageSnapshot()
            // The cache is updated before drawing, so later fallbacks show this exact frame.
            lastGood.update(img, consumer.wiredW, consumer.wiredH)
            drawFrame(scope, img, consumer.wiredW, consumer.wiredH)
            return
        }

        // fallback: no frame for current front → reuse lastGood.
        lastGood.draw { img, w, h -> drawFrame(scope, img, w, h) }
    }

    /**
     * Draws a Skia image into [scope], scaled to fit while preserving aspect ratio.
     *
     * @param scope  Compose DrawScope (capability receiver).
     * @param image  the image to draw.
     * @param w      image pixel width.
     * @param h      image pixel height.
     */
    private fun drawFrame(scope: DrawScope, image: Image, w: Int, h: Int) {
        val nc = scope.drawContext.canvas.nativeCanvas
        // Example: a 1920x1080 frame in an 800x600 box gives 1.78 > 1.33, so scale = 800/1920 ≈
        // 0.417, the drawn height is 450 and offsetY = 75.
        val srcAspect = w.toFloat() / h
        val boxAspect = scope.size.width / scope.size.height
        val scale: Float
        val offsetX: Float
        val offsetY: Float
        if (srcAspect > boxAspect) {
            scale = scope.size.width / w
            offsetX = 0f
            offsetY = (scope.size.height - h * scale) / 2f
        } else {
            scale = scope.size.height / h
            offsetX = (scope.size.width - w * scale) / 2f
            offsetY = 0f
        }
        // The save and restore pair keeps the translate and scale from leaking into later drawing
        // on the shared native canvas.
        nc.save()
        nc.translate(offsetX, offsetY)
        nc.scale(scale, scale)
        // Source and destination are both the full image size; the fit comes entirely from the
        // canvas translate and scale.
        nc.drawImageRect(
            image,
            Rect.makeWH(w.toFloat(), h.toFloat()),
            Rect.makeWH(w.toFloat(), h.toFloat()),
            sampling,
            paint,
            true,
        )
        nc.restore()
    }
}
