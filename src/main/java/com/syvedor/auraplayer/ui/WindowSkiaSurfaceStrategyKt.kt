@file:JvmName("WindowSkiaSurfaceStrategyKt")

package com.syvedor.auraplayer.ui

import androidx.compose.ui.awt.ComposeWindow
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

// Window -> resolved ctx, kept until forgetWindowContext removes it.
private val windowContexts = ConcurrentHashMap<ComposeWindow, WindowSkikoContext>()

/**
 * Must be called when a window goes away, or the map keeps the window and its context alive.
 */
internal fun forgetWindowContext(window: ComposeWindow) {
    windowContexts.remove(window)
}

/**
 * Resolves the Skia DirectContext+device for [ComposeWindow]. Both the device and
 * the context may not exist yet, so they are polled (up to 50 tries, 100 ms apart)
 * until both materialize; the result is cached per window.
 */
internal suspend fun resolveSkikoContext(window: ComposeWindow): WindowSkikoContext? {
    // A cached entry is returned without checking whether it is still valid.
    windowContexts[window]?.let { return it }
    repeat(50) {
        // A missing device counts as 0, so both checks require a nonzero pointer.
        val dev = SkikoAccess.devicePtr(window) ?: 0L
        // Throwable is caught so an Error from reflection cannot end the polling loop.
        val ctxPtr = try { SkikoAccess.grContextPtr(window) } catch (t: Throwable) { null }
        if (ctxPtr != null && dev != 0L) {
            val resolved = WindowSkikoContext(SkikoAccess.directContextFromPtr(ctxPtr), dev)
            windowContexts[window] = resolved
            return resolved
        }
        // 50 tries 100 ms apart give up after about 5 seconds.
        delay(100)
    }
    println("AuraPlayer: could not reach Skiko's DirectContext for window — video disabled")
    return null
}
