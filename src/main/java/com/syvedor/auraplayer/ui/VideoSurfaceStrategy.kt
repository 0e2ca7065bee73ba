package com.syvedor.auraplayer.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mossip.auraplayer.engine.AuraPlayer

/** Pluggable video-surface backend that renders a player's video together with the given content. */
internal interface VideoSurfaceStrategy {
    /**
     * Implementations draw the video and also host content inside a BoxScope, so overlays share
     * the same surface.
     */
    @Composable
    fun Render(player: AuraPlayer, modifier: Modifier, controls: @Composable BoxScope.() -> Unit)
}
