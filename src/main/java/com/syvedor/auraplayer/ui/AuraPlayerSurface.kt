package com.syvedor.auraplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.mossip.auraplayer.engine.AuraPlayer

/**
 * Renders [player]'s video with its [controls] overlay on top.
 *
 * Video rendering is platform-specific and goes through a `VideoSurfaceStrategy`.
 *
 * When the [AuraPlaybackCoordinator] has designated this player as the fullscreen
 * or PiP player, this surface renders no video itself and only shows a black
 * background; the controls are registered so the top-level host can show them.
 */
@Composable
public fun AuraPlayerSurface(
  player: AuraPlayer,
  modifier: Modifier = Modifier,
  controls: @Composable BoxScope.() -> Unit = {},
) {
  // Whether this player is the coordinator's current PiP or fullscreen player.
  val isPiPHere = AuraPlaybackCoordinator.pipPlayer === player
  // Identity checks, so the surface matches only when the coordinator holds this exact player
  // instance.
  val isFullscreenHere = AuraPlaybackCoordinator.fullscreenPlayer === player

  // Register this surface's controls under its mode, so the top-level host can
  // render them over the video. Keyed on the mode too, so entering or leaving PiP moves them.
  DisposableEffect(player, controls, isPiPHere) {
    if (isPiPHere) {
      // An overlay that the PiP window registered for this player (AuraPiP's) is kept.
      pipControls.putIfAbsent(player, controls)
    } else {
      fullscreenControls[player] = controls
    }
    onDispose {
      if (isPiPHere) {
        // The two-argument remove drops the entry only while it still maps to these controls, so a
        // newer registration for the same player is kept.
        pipControls.remove(player, controls)
      } else {
        fullscreenControls.remove(player, controls)
      }
    }
  }

  // A surface that is fullscreen or PiP renders no video here; the video is shown
  // by the top-level fullscreen/PiP host.
  if (isFullscreenHere || isPiPHere) {
    Box(
      modifier = modifier.background(Color.Black),
      contentAlignment = Alignment.TopStart,
    ) {
      // In PiP the controls are shown here over the black background.
      if (isPiPHere) {
        // In fullscreen the black box stays empty; only PiP shows controls here.
        controls()
      }
    }
    // Returning early keeps the platform strategy from rendering a second copy of the video.
    return
  }

  // The platform strategy is resolved once and kept for this surface.
  val strategy = remember { platformStrategy() }
  strategy.Render(player = player, modifier = modifier, controls = controls)
}
