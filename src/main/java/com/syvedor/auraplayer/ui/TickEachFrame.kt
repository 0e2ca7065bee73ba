/*
 * Increments tick once per frame until its coroutine is cancelled.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

/** Bumps [tick] every rendered frame. */
suspend fun tickEachFrame(tick: MutableState<Int>) {
    while (true) {
        // The empty block only waits for the next frame.
        withFrameNanos { }
        tick.value = tick.value + 1
    }
}
