/*
 * Draws one player's seek bar and turns pointer input into seeks. Current time and duration are
 * collected from the player's flows as state, so the fill redraws as playback moves. A hover flag
 * animates the drawn bar's thickness, while the hit area keeps a fixed 16 dp height. One gesture
 * handler maps each x offset to a clamped fraction of the width and seeks to that fraction of the
 * duration.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.mossip.auraplayer.engine.AuraPlayer
import com.mossip.auraplayer.engine.Segment

/**
 * The seek bar: filled to currentTime / duration, with a marker for each of [segments]. A press
 * or a drag seeks to that fraction of the duration; the bar grows while hovered.
 */
@Composable
fun DefaultSeekBar(player: AuraPlayer, modifier: Modifier = Modifier, segments: List<Segment> = emptyList()) {
    val time by player.currentTime.collectAsState()
    val total by player.duration.collectAsState()
    val hovered = remember { mutableStateOf(false) }
    // Animated over 120 ms. The Box keeps its 16 dp height, so only the drawn bar grows; the area
    // that takes presses stays the same.
    val barHeight by animateDpAsState(if (hovered.value) 6.dp else 3.dp, tween(120))

    Box(
        modifier
            .fillMaxWidth()
            .height(16.dp)
            .pointerInput(Unit) { awaitPointerEventScope { trackHover(hovered) } }
            .pointerInput(total) {
                // The handler is keyed on total, so it restarts with a new duration. With a
                // duration of zero or a zero width, nothing is sought. For example, a width of
                // 600, x 150 and a total of 200 s give 0.25 × 200 = 50 s; an x past the width
                // clamps to 1, which is the end.
                fun seekTo(x: Float) {
                    if (total > 0 && size.width > 0) player.seek((x / size.width).coerceIn(0f, 1f) * total)
                }
                // The press and its moves are consumed, so a click here does not also reach the
                // surface's tap (play/pause) below.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    down.consume()
                    // The first seek happens on the press itself, before any move.
                    seekTo(down.position.x)
                    while (true) {
                        // Only the pointer that pressed is followed; the loop ends when that
                        // pointer lifts or is no longer reported.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        change.consume()
                        seekTo(change.position.x)
                    }
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Canvas(Modifier.fillMaxWidth().height(barHeight)) {
            drawRect(Color.White.copy(alpha = 0.3f))
            // With a duration of zero or less, only the translucent background track is drawn.
            if (total > 0) {
                // The clamp keeps a time past the duration from filling more than the full width.
                val played = (time / total).toFloat().coerceIn(0f, 1f)
                drawRect(Color(0xFFE53935), size = Size(size.width * played, size.height))
                // Segments are drawn after the played fill, so their 60% amber sits over it.
                segments.forEach { s ->
                    val x0 = (s.start / total).toFloat().coerceIn(0f, 1f) * size.width
                    val x1 = (s.end / total).toFloat().coerceIn(0f, 1f) * size.width
                    drawRect(Color(0xFFFFC107).copy(alpha = 0.6f), Offset(x0, 0f), Size(x1 - x0, size.height))
                }
            }
        }
    }
}
