@file:JvmName("MacSkiaSurfaceStrategyKt")

package com.syvedor.auraplayer.ui

import androidx.compose.ui.awt.ComposeWindow
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

/** Resolved Skiko context per window, shared by every anchor in it. */
private val macWindowContexts = ConcurrentHashMap<ComposeWindow, MacSkikoContext>()

/**
 * The map otherwise keeps each window and its context for as long as the map lives, so call this
 * when a window goes away.
 */
fun forgetMacWindowContext(window: ComposeWindow) {
    // Drops the cached context so a later resolve for this window looks it up again.
    macWindowContexts.remove(window)
}

/**
 * Looks up Skiko's DirectContext and device for [window], retrying every 100 ms for up to 50
 * attempts; null if they never become available.
 */
internal suspend fun resolveMacSkikoContext(window: ComposeWindow): MacSkikoContext? {
    // A cached context is returned at once, with no retries.
    macWindowContexts[window]?.let { return it }
    // 50 tries at 100 ms gives about five seconds for Skiko to finish creating its context.
    repeat(50) {
        // A missing device is read as 0, which counts as not ready.
        val dev = SkikoAccess.devicePtr(window) ?: 0L
        // Lookup failures count as not ready yet, so the loop retries instead of throwing.
        val ctxPtr = runCatching { SkikoAccess.grContextPtr(window) }.getOrNull()
        // Both the context and the device must be present, since a half-ready pair is useless.
        if (ctxPtr != null && dev != 0L) {
            // Only a success is cached, so a failed resolve is retried in full on the next call.
            val resolved = MacSkikoContext(SkikoAccess.directContextFromPtr(ctxPtr), dev)
            macWindowContexts[window] = resolved
            return resolved
        }
        // delay suspends rather than blocking, so the caller's thread stays free between attempts.
        delay(100L)
    }
    // Reported once, after all 50 attempts have failed.
    println("AuraPlayer: could not reach Skiko's DirectContext for window \u2014 video disabled")
    return null
}
