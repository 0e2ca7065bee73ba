package com.syvedor.auraplayer.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.syvedor.auraplayer.ui.control.AuraVolumeSlider
import com.syvedor.auraplayer.ui.control.PlayPause
import com.syvedor.auraplayer.ui.control.TimeLabel
import com.syvedor.auraplayer.ui.global.PopoverAnchored
import com.mossip.auraplayer.engine.AuraPlayer
import com.mossip.auraplayer.engine.PlayerState
import com.mossip.auraplayer.engine.Segment
import kotlinx.coroutines.delay

/**
 * The bottom chrome: a mouse-activity-gated seek bar + a single icon-button row.
 *
 * Slots (all defaulted; override any to re-arrange/replace — slot content composes in an active
 * `RowScope`, so built-in controls get `Modifier.weight`):
 *  - [seekBar]  — default = [DefaultSeekBar]; pass your own to swap the UI.
 *  - [leading]  — icon buttons at the start (default: play/pause · volume · time).
 *  - [trailing] — icon buttons at the end (default: PiP · settings · fullscreen).
 *
 * Hides when the pointer leaves, or after playback goes idle; reappears on pointer move.
 * Double-click toggles fullscreen; single-click play/pause.
 *
 * Place it over the surface so it wins pointer events.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AuraControlBar(
  player: AuraPlayer,
  modifier: Modifier = Modifier,
  hideAfterMs: Long = 2_500L,
  // Segments shown as markers on the default seek bar.
  segments: List<Segment> = emptyList(),
  seekBar: @Composable () -> Unit = { DefaultSeekBar(player, segments = segments) },
  leading: @Composable RowScope.() -> Unit = {
    PlayPause(player)
    Spacer(Modifier.width(8.dp))
    AuraVolumeSlider(player)
    Spacer(Modifier.width(8.dp))
    TimeLabel(player)
  },
  trailing: @Composable RowScope.() -> Unit = {
    val isFullscreen = AuraPlaybackCoordinator.fullscreenPlayer == player
    val isPiP = AuraPlaybackCoordinator.pipPlayer == player
    val playerBounds = LocalPlayerBounds.current
    val pipIntoToggle = {
      if (isPiP) {
        // Closes the mini player when this player is the one in PiP, otherwise opens it for this
        // player.
        AuraPiP.close(player)
      } else {
        AuraPiP.open(player)
      }
    }
    IconButton(onClick = pipIntoToggle) { Icon(pipIcon(isPiP), "Mini player", tint = Color.White) }
    Spacer(Modifier.width(8.dp))
    // Settings popover anchored to its icon.
    PopoverAnchored(
      Modifier,
      popup = { DefaultSettingsMenu(player) },
    ) {
      // No IconButton here, because PopoverAnchored supplies the click handling for its anchor.
      Icon(settingsIcon(), "Settings", tint = Color.White)
    }
    Spacer(Modifier.width(8.dp))
    IconButton(onClick = {
        AuraPlaybackCoordinator.toggleFullscreen(player)
    }) { Icon(fullscreenIcon(isFullscreen), if (isFullscreen) "Exit fullscreen" else "Window fullscreen", tint = Color.White) }
  },
) {
  // Collected here so that a change in state recomposes the bar and re-keys the idle effect
  // through playing.
  val state by player.playerState.collectAsState()
  // Only PLAYING counts as playing; any other state keeps the controls shown.
  val playing = state == PlayerState.PLAYING
  // Only used as an effect key. System.nanoTime gives a new value on every event, so even repeated
  // moves re-key the effect. The starting 0 is never compared with anything.
  var lastActivity by remember { mutableStateOf(0L) }
  var inside by remember { mutableStateOf(false) }
  // Starts true, but the first run of the effect sets it false because inside starts false. The
  // bar only shows after the pointer enters.
  var visible by remember { mutableStateOf(true) }
  var scrubbing by remember { mutableStateOf(false) } // user is dragging the seek bar

  // Simple idle timer: show on activity, hide after idle while playing.
  LaunchedEffect(lastActivity, inside, scrubbing, playing) {
    // Leaving the surface hides at once, without waiting for the idle delay and whatever the play
    // state.
    if (!inside) {
      visible = false
      return@LaunchedEffect
    }
    visible = true
    // While scrubbing or not playing, the effect returns with visible still true and starts no
    // timer, so the controls stay up until one of the keys changes.
    if (scrubbing || !playing) return@LaunchedEffect
    // Any change to lastActivity, inside, scrubbing or playing cancels this delay and restarts the
    // effect, so each pointer move or tap pushes the hide back by a full hideAfterMs.
    delay(hideAfterMs)
    visible = false
  }

  Box(
    modifier
      .fillMaxSize()
      .onPointerEvent(PointerEventType.Enter) { inside = true; lastActivity = System.nanoTime() }
      .onPointerEvent(PointerEventType.Exit) { inside = false }
      .onPointerEvent(PointerEventType.Move) { lastActivity = System.nanoTime() }
      // Double-click toggles fullscreen; single-click play/pause. detectTapGestures is
      // delay-aware (one double click ≠ two toggles).
      // Keyed on playing, so a tap toggles from the current state rather than the first one.
      .pointerInput(playing) {
        // A double tap calls only onDoubleTap and not onTap twice, so a double click toggles
        // fullscreen without also flipping pause.
        detectTapGestures(
          onDoubleTap = { AuraPlaybackCoordinator.toggleFullscreen(player) },
          onTap = { player.setPause(playing); lastActivity = System.nanoTime() },
        )
      },
  ) {
    AnimatedVisibility(
      visible = visible,
      modifier = Modifier.fillMaxSize(),
      enter = fadeIn(tween(140)),
      // Fast fade-in, slower fade-out.
      exit = fadeOut(tween(320))
    ) {
      // Top/bottom scrim behind the controls.
      Box(Modifier.fillMaxSize()) {
        // Gradient stops: 0 to 0.28 of the height fades from 55% black to clear, 0.28 to 0.68
        // stays clear, and 0.68 to 1 darkens to 75% black behind the controls.
        Box(
          Modifier.fillMaxSize().background(
            Brush.verticalGradient(
              0f to Color.Black.copy(alpha = 0.55f),
              0.28f to Color.Transparent,
              0.68f to Color.Transparent,
              1f to Color.Black.copy(alpha = 0.75f),
            )
          )
        )
        // Seek bar above a single row of controls.
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .align(Alignment.BottomStart)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
          // Both slots compose inside the AnimatedVisibility, so they leave composition once the
          // fade-out ends.
          seekBar()
          Spacer(Modifier.height(4.dp))
          Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            leading()
            // The weighted spacer takes all free width, so trailing always sits at the end of the
            // row whatever leading contains.
            Spacer(Modifier.weight(1f))
            trailing()
          }
        }
      }
    }
  }
}
