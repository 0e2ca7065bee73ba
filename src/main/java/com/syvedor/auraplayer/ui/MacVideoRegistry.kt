/*
 * Lazily sets up each player's native video producer and wires each (player, device) consumer to
 * three Metal-backed Skia surfaces built from shared native handles. ensureConsumerWired runs
 * setup in order: native render init, then producer start at 1280x720, then a size watcher whose
 * resize requests change the size that later wiring calls read and rebuild to. Retired consumers
 * leave the map at once and wait in a queue until drainDisposals closes them through
 * closeOnDrawThread. shutdown stops and releases the registered producers and closes consumer
 * targets directly.
 */
package com.syvedor.auraplayer.ui

import com.mossip.auraplayer.engine.AuraPlayer
import com.mossip.auraplayer.engine.Model2
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jetbrains.skia.BackendRenderTarget
import org.jetbrains.skia.ColorSpace
import org.jetbrains.skia.DirectContext
import org.jetbrains.skia.Surface
import org.jetbrains.skia.SurfaceColorFormat
import org.jetbrains.skia.SurfaceOrigin

/** Holds the per-player producer and per-device consumer video resources on macOS. */
internal object MacVideoRegistry {
    private val producers = ConcurrentHashMap<AuraPlayer, MacProducerResources>()
    /**
     * Keyed by player and skiko device, so one player shown on two devices gets two independent
     * sets of targets.
     */
    private val consumers = ConcurrentHashMap<Pair<AuraPlayer, Long>, MacConsumerResources>()
    /**
     * Retired consumers wait here until drainDisposals or shutdown closes their targets.
     */
    private val pendingDispose = ConcurrentLinkedQueue<MacConsumerResources>()

    fun producerFor(player: AuraPlayer): MacProducerResources = producers.getOrPut(player) {
        MacProducerResources(player)
    }

    fun consumerFor(player: AuraPlayer, skikoDevice: Long): MacConsumerResources =
        consumers.getOrPut(player to skikoDevice) {
            MacConsumerResources(player, skikoDevice)
        }

    private fun ensureProducerNative(p: MacProducerResources) {
        // The flag is set only after both init calls return, so a call that throws is retried on
        // the next wiring.
        if (p.nativeReady) return
        Model2.initRender(p.player.nativeCtx)
        p.player.initializeRenderApi()
        p.nativeReady = true
    }

    private fun ensureProducerStarted(p: MacProducerResources) {
        if (p.producerStarted) return
        val handles = Model2.startProducer(p.player.nativeCtx, DEFAULT_W, DEFAULT_H)
        // A null or non-three-element result throws before producerStarted is set; the three
        // handles are kept for the first consumer to claim.
        check(handles != null && handles.size == 3) { "AuraPlayer: startProducer failed" }
        p.producerStarted = true
        p.firstHandles = handles
    }

    private fun ensureSizeWatch(p: MacProducerResources) {
        if (p.sizeWatchStarted) return
        // Set before launching, so later wiring calls do not start another collector.
        p.sizeWatchStarted = true
        p.scope.launch {
            p.player.videoSize.collect { size ->
                if (size == null) return@collect
                val (w, h) = size
                val cw = clampDimMac(w)
                val ch = clampDimMac(h)
                // Each non-null size is clamped, e.g. 4096x2160 becomes 3840x2160; clearing
                // firstHandles makes any consumer wired afterwards mint its own handles.
                p.firstHandles = null
                Model2.requestResize(p.player.nativeCtx, cw, ch)
            }
        }
    }

    /** Build / rebuild render targets for this consumer at current target size. */
    fun ensureConsumerWired(
        c: MacConsumerResources,
        p: MacProducerResources,
        gr: DirectContext,
    ) {
        ensureProducerNative(p)
        ensureProducerStarted(p)
        ensureSizeWatch(p)

        val target = Model2.getCurrentSize(p.player.nativeCtx)
        val w = if (target.first > 0) target.first else DEFAULT_W
        // Non-positive sizes fall back to the defaults, so (0, 0) wires at 1280x720; matching the
        // already wired size skips the rebuild.
        val h = if (target.second > 0) target.second else DEFAULT_H
        if (c.wiredW == w && c.wiredH == h) return

        val dev = Model2.skiaDevicePtr(c.skikoDevice)
        val newRt = arrayOfNulls<BackendRenderTarget>(3)
        val newSurf = arrayOfNulls<Surface>(3)
        val newTex = LongArray(3)

        // The pre-minted handles are used only by whoever claims them first, for all three buffers.
        val first = p.firstHandles?.takeIf { p.claimedFirstHandles.compareAndSet(false, true) }
        try {
            for (i in 0 until 3) {
                // A consumer that lost the claim, or came after a resize, mints a handle per
                // buffer index; any zero handle, zero texture or null surface aborts the build.
                val handle = first?.get(i) ?: Model2.mintSharedHandle(p.player.nativeCtx, i)
                if (handle == 0L) error("AuraPlayer: mintSharedHandle failed for buffer $i")
                val tex = Model2.wrapNative(handle, dev, w, h)
                if (tex == 0L) error("AuraPlayer: wrapNative (Metal) failed for buffer $i")
                newTex[i] = tex
                val rt = BackendRenderTarget.makeMetal(w, h, tex)
                newRt[i] = rt
                val surf = Surface.makeFromBackendRenderTarget(
                    gr, rt, SurfaceOrigin.TOP_LEFT,
                    SurfaceColorFormat.BGRA_8888, ColorSpace.sRGB, null,
                )
                if (surf == null) error("AuraPlayer: surface wrap failed for buffer $i")
                newSurf[i] = surf
            }
        } catch (t: Throwable) {
            // The targets built before the failure are closed, so a retry leaks nothing.
            for (i in 0 until 3) { newSurf[i]?.close(); newRt[i]?.close() }
            // The consumer's previous targets and wired size stay untouched, so the next call
            // tries the rebuild again.
            throw t
        }

        val oldSur = c.surface.copyOf()
        val oldRt = c.rt.copyOf()
        for (i in 0 until 3) {
            c.rt[i] = newRt[i]
            c.surface[i] = newSurf[i]
            c.mtlTex[i] = newTex[i]
        }
        c.wiredW = w
        c.wiredH = h

        // The previous targets are closed only after the new ones are in place.
        for (i in 0 until 3) {
            oldSur[i]?.close()
            oldRt[i]?.close()
        }
    }

    fun retireConsumer(player: AuraPlayer, skikoDevice: Long) {
        // A missing key is a no-op; closing is deferred to the disposal queue rather than done
        // here.
        val c = consumers.remove(player to skikoDevice) ?: return
        pendingDispose.add(c)
    }

    fun retirePlayer(player: AuraPlayer) {
        consumers.keys.filter { it.first === player }.forEach { k ->
            retireConsumer(k.first, k.second)
        }
        // Consumers are queued even when the player has no producer; otherwise its watcher is
        // cancelled and the native producer stopped.
        val p = producers.remove(player) ?: return
        p.scope.cancel()
        Model2.stopProducer(p.player.nativeCtx)
    }

    /** Closes the consumers queued by retireConsumer. */
    fun drainDisposals() {
        while (true) {
            val c = pendingDispose.poll() ?: break
            runCatching {
                c.closeOnDrawThread()
            }.exceptionOrNull()?.let {
                println("AuraPlayer: consumer dispose failed: $it")
            }
        }
    }

    @Volatile
    var shuttingDown: Boolean = false
        private set

    fun shutdown() {
        shuttingDown = true
        // Cancel the size watchers before the producers are stopped and released.
        producers.values.forEach { runCatching { it.scope.cancel() } }
        // Each producer is wrapped in runCatching, so one failing stop or release does not skip
        // the others.
        producers.values.forEach { runCatching { Model2.stopProducer(it.player.nativeCtx) } }
        producers.values.forEach { runCatching { it.player.release() } }
        // Consumer targets, registered or still waiting in pendingDispose, are closed directly here
        // rather than queued, since the queue is cleared just after.
        (consumers.values + pendingDispose).forEach {
            runCatching { for (i in 0 until 3) { it.surface[i]?.close(); it.rt[i]?.close() } }
        }
        producers.clear(); consumers.clear(); pendingDispose.clear()
    }
}
