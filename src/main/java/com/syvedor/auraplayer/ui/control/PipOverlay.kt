/*
 * Draws picture-in-picture controls over the video and decides when they are visible. The outer
 * composable collects the player's state, time and duration flows and keeps pointer activity in
 * remembered variables. One keyed effect turns that activity into the visible flag that drives a
 * fade. The buttons call the player directly for seek, pause, mute and volume. The icons and the
 * seek bar are tagged with pipNoDrag using the current window handle. The volume row has its own
 * hover state and reports use back through a callback, so using it keeps the overlay up.
 */
package com.syvedor.auraplayer.ui.control

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvedor.auraplayer.ui.AuraPiP
import com.syvedor.auraplayer.ui.DefaultSeekBar
import com.syvedor.auraplayer.ui.pipNoDrag
import com.mossip.auraplayer.engine.AuraPlayer
import com.mossip.auraplayer.engine.PlayerState
import kotlinx.coroutines.delay

/**
 * Controls overlay for the PiP window. Shown while the pointer is inside and
 * hidden again after [hideAfterMs] of inactivity while playing:
 *
 *  - top-right: back to player, then close
 *  - center: Back-10 · Pause/Play · Forward-10
 *  - bottom: seek bar + "cur / total" and volume
 *
 * Pointer enter, move and taps reset the hide timer; a double tap calls [onExpand].
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PipOverlay(
    player: AuraPlayer,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
    onExpand: (() -> Unit)? = null,
    hideAfterMs: Long = 2500L,
) {
    // Collected as state, so every change in player state, position or length recomposes the
    // overlay and can restart the hide effect through isPlaying.
    val playerState by player.playerState.collectAsState()
    val time by player.currentTime.collectAsState()
    val total by player.duration.collectAsState()
    val isPlaying = playerState == PlayerState.PLAYING

    // Holds System.nanoTime() of the latest activity. Only changes of this value matter, since
    // they act as an effect key; the number itself is never compared.
    var lastActivity by remember { mutableStateOf(0L) }
    var mouseInside by remember { mutableStateOf(false) }
    // Starts true, but mouseInside starts false, so the first run of the effect hides the overlay
    // until the pointer enters.
    var visible by remember { mutableStateOf(true) }
    var scrubbing by remember { mutableStateOf(false) }

    // Restarts on every activity/state change: hidden while the pointer is
    // outside, otherwise shown and hidden again after the idle delay while
    // playing and not scrubbing.
    LaunchedEffect(lastActivity, mouseInside, scrubbing, isPlaying) {
        // Pointer exit hides the overlay at once, with no delay, and the fade-out then takes 320
        // ms.
        if (!mouseInside) {
            visible = false
        } else {
            visible = true
            // Each key change cancels the running delay, so the timer effectively restarts.
            // Example: playing, with the pointer moving at time t and again at t+2000 ms, hides at
            // t+4500 ms. While paused or scrubbing the overlay stays shown as long as the pointer
            // is inside.
            if (!scrubbing && isPlaying) {
                delay(hideAfterMs)
                visible = false
            }
        }
    }

    Box(
        modifier
            // Track pointer presence and movement for the auto-hide timer.
            .onPointerEvent(PointerEventType.Enter) { mouseInside = true; lastActivity = System.nanoTime() }
            .onPointerEvent(PointerEventType.Exit) { mouseInside = false }
            .onPointerEvent(PointerEventType.Move) { lastActivity = System.nanoTime() }
            // A double tap on the surface expands to the main player; a single
            // tap only counts as activity.
            .pointerInput(Unit) {
                // Double tap and single tap are both detected on the whole surface. A tap that
                // lands on a button is consumed by the button and does not reach this detector.
                detectTapGestures(onDoubleTap = { onExpand?.invoke() }, onTap = { lastActivity = System.nanoTime() })
            },
    ) {
        // Fade-in is faster (140 ms) than fade-out (320 ms), so controls appear promptly and leave
        // gently.
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(animationSpec = tween(140)),
            exit = fadeOut(animationSpec = tween(320)),
        ) {
            Box(Modifier.fillMaxSize()) {
                // Light top/bottom dim so the white controls stay legible over
                // bright video.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            0.0f to Color.Black.copy(alpha = 0.55f),
                            0.28f to Color.Transparent,
                            0.68f to Color.Transparent,
                            1.0f to Color.Black.copy(alpha = 0.75f),
                        ),
                    ),
                )

                // ── Top-right: back to player · close ──
                Row(
                    Modifier.align(Alignment.TopStart).fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted spacer takes all free width, pushing the buttons to the right
                    // edge even though the row is aligned to TopStart.
                    Spacer(Modifier.weight(1f))
                    if (onExpand != null) {
                        // Each button is drawn only when its callback was supplied, so a caller
                        // passing null gets no dead control.
                        PipIcon("icons/pipout.svg", "Back to player", 18.dp) { onExpand() }
                    }
                    if (onClose != null) {
                        PipIcon("icons/close.svg", "Close", 18.dp) { onClose() }
                    }
                }

                // ── Center: -10 · pause/play · +10 ─────────────────────────
                Row(
                    Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PipIcon("icons/backward10.svg", "Back 10s", 26.dp) {
                        // Clamped at zero. For example, time 4.0 seeks to 0.0 rather than -6.0.
                        player.seek((time - 10.0).coerceAtLeast(0.0))
                    }
                    Box(
                        Modifier.size(44.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.35f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // setPause receives the current playing flag: true while playing, false
                        // while paused. The icon and label flip on the next recomposition after
                        // playerState changes.
                        PipIcon(
                            if (isPlaying) "icons/pause.svg" else "icons/play.svg",
                            if (isPlaying) "Pause" else "Play", 28.dp,
                        ) { player.setPause(isPlaying) }
                    }
                    PipIcon("icons/forward10.svg", "Forward 10s", 26.dp) {
                        // Clamped to the duration. For example, time 95.0 with total 100.0 seeks
                        // to 100.0.
                        player.seek((time + 10.0).coerceAtMost(total))
                    }
                }

                // ── Bottom: seek + time · volume ─────────────────────────────
                Column(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    DefaultSeekBar(
                        player = player,
                        // Kept out of the PiP window's drag region.
                        modifier = Modifier.pipNoDrag(AuraPiP.pipWindow?.windowHandle ?: 0L),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${fmt(time)} / ${fmt(total)}", color = Color.White, fontSize = 11.sp)
                        Spacer(Modifier.weight(1f))
                        // Volume interactions report through onActivity so adjusting sound
                        // restarts the hide timer like pointer movement does.
                        PipVolume(player, onActivity = { lastActivity = System.nanoTime() })
                    }
                }
            }
        }
    }
}

/** Small white icon button. */
@Composable
private fun PipIcon(icon: String, desc: String, size: Dp, onClick: () -> Unit) {
    // Kept out of the PiP window's drag region.
    val host = AuraPiP.pipWindow
    // The button area is the icon size plus 14 dp, giving a larger hit target than the glyph. For
    // example, an 18 dp icon sits in a 32 dp button.
    IconButton(onClick = onClick, modifier = Modifier.pipNoDrag(host?.windowHandle ?: 0L).size(size + 14.dp)) {
        Icon(painter = painterResource(icon), contentDescription = desc, modifier = Modifier.size(size), tint = Color.White)
    }
}

/**
 * Mute toggle icon with a horizontal volume slider that slides out while the
 * row is hovered.
 */
@Composable
private fun PipVolume(player: AuraPlayer, onActivity: () -> Unit) {
    val volume by player.volume.collectAsState()
    val muted by player.isMuted.collectAsState()

    // Remember the last non-zero level so clicking the icon at zero volume
    // restores audibility instead of staying silent.
    var lastAudible by remember { mutableStateOf(100.0) }
    // Only positive levels are stored, so dragging to zero keeps the previous audible level.
    // Before any positive volume is seen, the value is 100.0.
    LaunchedEffect(volume) { if (volume > 0) lastAudible = volume }
    // The slider and icon show 0 while muted, even though the stored volume is unchanged.
    val effective = if (muted) 0.0 else volume

    // Hover-reveal: collapse the slider to 0 when not hovered.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The animated width runs 0 to 72 dp over 160 ms. Hover is tracked on the whole row, so the
    // slider stays open while the pointer is on either the icon or the slider.
    val sliderWidth by animateDpAsState(
        targetValue = if (hovered) 72.dp else 0.dp,
        animationSpec = tween(160),
    )

    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.hoverable(interaction)) {
        // Chooses the glyph from the effective level. For example, 0 or muted shows the muted
        // icon, 30 shows medium, and 50 or above shows full.
        val icon = when {
            effective <= 0.0 -> "icons/volume-muted.svg"
            effective < 50.0 -> "icons/volume-medium.svg"
            else -> "icons/volume-full.svg"
        }
        PipIcon(icon, if (muted) "Unmute" else "Mute", 16.dp) {
            if (muted) {
                player.setMute(false)
            } else {
                // When not muted, a zero volume is raised to lastAudible instead of muting, so the
                // click always makes sound audible again.
                if (volume <= 0.0) player.setVolume(lastAudible) else player.setMute(true)
            }
            onActivity()
        }
        // The slider keeps its full 72 dp width inside a clipped box, so during the animation it
        // is cropped rather than squeezed.
        Box(modifier = Modifier.width(sliderWidth).clipToBounds()) {
            // Dragging to zero while muted leaves mute on. Any positive value clears mute before
            // the new level is applied.
            Slider(
                value = effective.toFloat(),
                onValueChange = {
                    // Dragging up un-mutes; the level becomes the new volume.
                    if (muted && it > 0f) player.setMute(false)
                    player.setVolume(it.toDouble())
                    onActivity()
                },
                modifier = Modifier.width(72.dp).height(16.dp),
                valueRange = 0f..100f,
                colors = SliderDefaults.colors(activeTrackColor = Color.White, thumbColor = Color.White, inactiveTrackColor = Color.White.copy(alpha = 0.35f)),
            )
        }
    }
}
