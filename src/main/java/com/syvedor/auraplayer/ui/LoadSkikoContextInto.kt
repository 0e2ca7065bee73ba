package com.syvedor.auraplayer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow

/** Resolves [window]'s Skiko context and publishes it into [state]. */
internal suspend fun loadSkikoContextInto(state: MutableState<WindowSkikoContext?>, window: ComposeWindow) {
    // The state stays unchanged until resolution completes, so readers see null until then.
    state.value = resolveSkikoContext(window)
}
