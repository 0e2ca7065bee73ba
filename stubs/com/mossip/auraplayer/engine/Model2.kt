/*
 * Stand-in for Model2, the engine's native GPU render bridge, which cannot be had here. It renders
 * nothing: it keeps each producer's state per native context (size, running, front buffer) and
 * hands out fresh nonzero handles, so the library's registries run on it. Calls with no state of
 * their own are recorded in [calls].
 */
package com.mossip.auraplayer.engine

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

object Model2 {
    private class Producer(var w: Int, var h: Int) {
        var running = true
        var frames = 0
    }

    private val producers = ConcurrentHashMap<Long, Producer>()
    private val nextHandle = AtomicLong(0x1000)

    /** "name:arg" for initRender, createRenderContext, releaseNative and notifyDetached. */
    val calls = CopyOnWriteArrayList<String>()

    private fun handle() = nextHandle.incrementAndGet()

    fun initRender(ctx: Long) {
        calls += "initRender:$ctx"
    }

    fun createRenderContext(ctx: Long) {
        calls += "createRenderContext:$ctx"
    }

    /** Runs the producer at [w] x [h]; returns its three buffer handles. */
    fun startProducer(ctx: Long, w: Int, h: Int): LongArray? {
        producers[ctx] = Producer(w, h)
        return LongArray(3) { handle() }
    }

    fun requestResize(ctx: Long, w: Int, h: Int) {
        producers[ctx]?.apply { this.w = w; this.h = h }
    }

    /** The producer's size, (0, 0) when it is not running. */
    fun getCurrentSize(ctx: Long): Pair<Int, Int> =
        producers[ctx]?.takeIf { it.running }?.let { it.w to it.h } ?: (0 to 0)

    fun mintSharedHandle(ctx: Long, index: Int): Long = handle()

    /** Metal: wraps a shared handle as a texture on [device]. */
    fun wrapNative(handle: Long, device: Long, w: Int, h: Int): Long = handle()

    /** Direct3D: opens a shared handle as a resource on [device]. */
    fun wrapNative(device: Long, handle: Long): Long = handle()

    fun skiaDevicePtr(dev: Long): Long = dev

    /** The buffer the producer finished last, 0..2, or -1 when it is not running. */
    fun acquireFront(ctx: Long): Int {
        val p = producers[ctx]?.takeIf { it.running } ?: return -1
        return p.frames++ % 3
    }

    fun stopProducer(ctx: Long) {
        producers[ctx]?.running = false
    }

    fun releaseNative(handle: Long) {
        calls += "releaseNative:$handle"
    }

    fun notifyDetached(ctx: Long) {
        calls += "notifyDetached:$ctx"
    }
}
