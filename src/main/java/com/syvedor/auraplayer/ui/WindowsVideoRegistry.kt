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

/**
 * Process-wide registry of per-AuraPlayer producer resources and per-device consumer resources.
 *
 * Consumer disposal is deferred: retireConsumer only enqueues the consumer, and
 * drainDisposals closes the queued consumers later.
 */
object WindowsVideoRegistry {
    private val producers = ConcurrentHashMap<AuraPlayer, ProducerResources>()
    private val consumers = ConcurrentHashMap<Pair<AuraPlayer, Long>, ConsumerResources>()
    private val pendingDispose = ConcurrentLinkedQueue<ConsumerResources>()
    @Volatile var shuttingDown = false
        private set

    fun producerFor(player: AuraPlayer): ProducerResources =
        producers.getOrPut(player) { ProducerResources(player) }

    fun consumerFor(player: AuraPlayer, skikoDevice: Long): ConsumerResources =
        consumers.getOrPut(player to skikoDevice) { ConsumerResources(player, skikoDevice) }

    /**
     * Lazily initialises the producer's native render context
     * (initRender, createRenderContext, player.initializeRenderApi). Idempotent.
     */
    private fun ensureProducerNative(p: ProducerResources) {
        // Each ensure step checks its flag first, so calling ensureConsumerWired every frame
        // repeats no native setup.
        if (p.nativeReady) return
        Model2.initRender(p.player.nativeCtx)
        Model2.createRenderContext(p.player.nativeCtx)
        p.player.initializeRenderApi()
        p.nativeReady = true
    }

    private fun ensureProducerStarted(p: ProducerResources) {
        if (p.producerStarted) return
        // Start the producer at a fixed 1280x720 size.
        val handles = Model2.startProducer(p.player.nativeCtx, DEFAULT_W, DEFAULT_H)
        // Exactly three handles are expected, one per buffer slot used below.
        check(handles != null && handles.size == 3) { "AuraPlayer: startProducer failed" }
        p.producerStarted = true
        p.firstHandles = handles
    }

    private fun ensureSizeWatch(p: ProducerResources) {
        if (p.sizeWatchStarted) return
        // The flag is set before launching so the watcher is started at most once per producer,
        // even if the coroutine has not begun yet.
        p.sizeWatchStarted = true
        p.scope.launch {
            p.player.videoSize.collect { sz ->
                if (sz == null) return@collect
                val w = sz.first; val h = sz.second
                // Drop the startup handle snapshot so later wiring mints fresh shared handles,
                // then ask the producer to resize.
                p.firstHandles = null
                Model2.requestResize(p.player.nativeCtx, clampDim(w), clampDim(h))
            }
        }
    }

    /**
     * Ensures the producer is initialised and started, then (re)builds the consumer's shared
     * textures to match the producer's current size and releases the old ones.
     * No-op if the size is unchanged; throws if any buffer cannot be created.
     */
    fun ensureConsumerWired(c: ConsumerResources, p: ProducerResources, gr: DirectContext) {
        ensureProducerNative(p)
        ensureProducerStarted(p)
        ensureSizeWatch(p)

        val (liveW, liveH) = Model2.getCurrentSize(p.player.nativeCtx)
        // Allocate at the producer's current size; fall back to 1280x720 if it is not known.
        val targetW = if (liveW > 0) liveW else DEFAULT_W
        val targetH = if (liveH > 0) liveH else DEFAULT_H
        // Comparing against the last wired size makes repeated calls cheap; a failure in the loop
        // below leaves wiredW and wiredH unchanged, so the next call retries.
        if (c.wiredW == targetW && c.wiredH == targetH) return

        // Build new handles/RTs/Surfaces at the target size. The startup handle snapshot is
        // used while it is still unclaimed; every other slot mints a fresh shared handle.
        val dev = Model2.skiaDevicePtr(c.skikoDevice)
        val newRt = arrayOfNulls<BackendRenderTarget>(3)
        val newSurface = arrayOfNulls<Surface>(3)
        val newRes = LongArray(3)
        // The startup handles are handed out at most once: the first consumer to win the
        // compareAndSet takes all three slots from them, and every later consumer mints its own
        // handles.
        val first = p.firstHandles?.takeIf { p.claimedFirstHandles.compareAndSet(false, true) }
        try {
            for (i in 0 until 3) {
                val handle = first?.get(i) ?: Model2.mintSharedHandle(p.player.nativeCtx, i)
                check(handle != 0L) { "AuraPlayer: mintSharedHandle failed for buffer $i" }
                val res = Model2.wrapNative(dev, handle)
                check(res != 0L) { "AuraPlayer: openOnD3D12 failed for buffer $i" }
                newRes[i] = res
                val rt = BackendRenderTarget.makeDirect3D(targetW, targetH, res, DXGI_FORMAT_B8G8R8A8_UNORM, 1, 1)
                newRt[i] = rt
                val surf = Surface.makeFromBackendRenderTarget(
                    gr, rt, SurfaceOrigin.TOP_LEFT, SurfaceColorFormat.BGRA_8888, ColorSpace.sRGB
                ) ?: error("AuraPlayer: surface wrap failed for buffer $i")
                newSurface[i] = surf
            }
        } catch (t: Throwable) {
            // The slots built before the failure are released, so a retry leaks nothing.
            for (i in 0 until 3) {
                newSurface[i]?.close()
                newRt[i]?.close()
                if (newRes[i] != 0L) Model2.releaseNative(newRes[i])
            }
            throw t
        }
        // Snapshot the old resources, then swap in the new ones.
        val oldRt = arrayOfNulls<BackendRenderTarget>(3).also { it.indices.forEach { i -> it[i] = c.rt[i] } }
        val oldRes = c.d3d12Res.copyOf()
        val oldSurf = arrayOfNulls<Surface>(3).also { it.indices.forEach { i -> it[i] = c.surface[i] } }
        for (i in 0 until 3) {
            c.rt[i] = newRt[i]; c.surface[i] = newSurface[i]; c.d3d12Res[i] = newRes[i]
        }
        c.wiredW = targetW; c.wiredH = targetH
        // Release old GPU resources only AFTER new ones are live.
        for (i in 0 until 3) {
            oldSurf[i]?.close()
            oldRt[i]?.close()
            if (oldRes[i] != 0L) Model2.releaseNative(oldRes[i])
        }
    }

    fun retireConsumer(player: AuraPlayer, skikoDevice: Long) {
        // Removal and enqueue are one step, so a retired consumer is queued at most once; its GPU
        // resources stay open until drainDisposals runs.
        consumers.remove(player to skikoDevice)?.let { pendingDispose.add(it) }
    }

    fun retirePlayer(player: AuraPlayer) {
        // Keys are matched by identity and copied into a list first, so removing entries during
        // the walk does not disturb the iteration.
        consumers.keys.filter { it.first === player }.forEach { retireConsumer(it.first, it.second) }
        producers.remove(player)?.let { p ->
            p.scope.cancel()
            // Stop the producer synchronously.
            Model2.stopProducer(p.player.nativeCtx)
        }
        // The player itself is not released here.
    }

    fun drainDisposals() {
        while (true) {
            // Each consumer is closed on its own; one failing close is logged and the rest of the
            // queue is still drained.
            val c = pendingDispose.poll() ?: break
            // Only the consumer's own GPU resources are closed here.
            try { c.closeOnDrawThread() }
            catch (t: Throwable) { println("AuraPlayer: consumer dispose failed: $t") }
        }
    }

    fun shutdown() {
        // 1. flag shutdown.
        shuttingDown = true
        // 2. cancel all producer scopes.
        producers.values.forEach { runCatching { it.scope.cancel() } }
        // 3. stop every producer first; only after all producers are stopped,
        //    release each player.
        producers.values.forEach { runCatching { Model2.stopProducer(it.player.nativeCtx) } }
        // Players are released only after every producer has been stopped.
        producers.values.forEach { runCatching { it.player.release() } }
        // 4. close consumer GPU resources directly, for registered consumers and for those still
        //    queued in pendingDispose, which is cleared below.
        (consumers.values + pendingDispose).forEach {
            runCatching {
                for (i in 0 until 3) {
                    it.surface[i]?.close()
                    it.rt[i]?.close()
                    if (it.d3d12Res[i] != 0L) Model2.releaseNative(it.d3d12Res[i])
                }
            }
        }
        producers.clear(); consumers.clear(); pendingDispose.clear()
    }
}
