/*
 * Draws the app content in a full-size box and, when the coordinator holds a fullscreen or PiP
 * player, draws that player on a black layer above the content using the platform render strategy.
 * The host state is remembered per window and passed to descendants, with the window itself,
 * through composition locals. Control overlays come from two global maps keyed by player instance,
 * so a player without an entry shows no controls.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import com.mossip.auraplayer.engine.AuraPlayer
import java.util.concurrent.ConcurrentHashMap

/**
 * Defaults to null, so code outside an AuraPlayerHost reads no host state.
 */
val LocalAuraHost = staticCompositionLocalOf<AuraHostState?> { null }

/**
 * Provides the current [ComposeWindow] to descendants of [AuraPlayerHost].
 */
val LocalComposeWindow = staticCompositionLocalOf<ComposeWindow?> { null }

/**
 * Provides the bounding box of the inline player.
 */
val LocalPlayerBounds = compositionLocalOf<LayoutCoordinates?> { null }

@Composable
fun AuraPlayerHost(
    window: ComposeWindow,
    isPip: Boolean = false,
    content: @Composable () -> Unit
) {
    // Keyed on window, so recompositions reuse the same state and a new one is created only when a
    // different window is passed.
    val state = remember(window) { AuraHostState(window) }

    CompositionLocalProvider(
        LocalAuraHost provides state,
        LocalComposeWindow provides window
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // The normal app shell is always rendered.
            content()

            // The global fullscreen/PiP player floats above the app shell.
            val fsPlayer = if (isPip) AuraPlaybackCoordinator.pipPlayer else AuraPlaybackCoordinator.fullscreenPlayer

            // With no player set, only the app content is drawn.
            if (fsPlayer != null) {
                // Declared after content in the same Box, so it draws over the shell and hides it
                // with black.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    contentAlignment = Alignment.TopStart
                ) {
                    platformStrategy().Render(
                        player = fsPlayer,
                        modifier = Modifier.fillMaxSize(),
                        controls = {
                            if (isPip) {
                                // A missing map entry invokes nothing, so the player renders
                                // without controls.
                                pipControls[fsPlayer]?.invoke(this)
                            } else {
                                fullscreenControls[fsPlayer]?.invoke(this)
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Holds per-engine fullscreen and PiP control content.
 * Keyed by [AuraPlayer] instance.
 */
val fullscreenControls = ConcurrentHashMap<AuraPlayer, @Composable BoxScope.() -> Unit>()

/**
 * PiP counterpart of fullscreenControls, read only when isPip is true; ConcurrentHashMap rejects
 * null keys and values.
 */
val pipControls = ConcurrentHashMap<AuraPlayer, @Composable BoxScope.() -> Unit>()
