/*
 * Shows a mute button beside a 0–100 volume slider, both driven by the player's volume and mute
 * state flows, which are read as Compose state. The slider stays hidden at zero width and slides
 * open while the row is hovered or a drag is in progress. Button clicks and slider moves call
 * setMute and setVolume on the player, and the new values come back through those flows.
 */
package com.syvedor.auraplayer.ui.control

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.mossip.auraplayer.engine.AuraPlayer

/** Self-contained control: mute toggle + a volume slider that reveals on hover. */
@Composable
fun AuraVolumeSlider(
    player: AuraPlayer,
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    sliderWidth: Int = 110,
) {
    // Both values are collected as state, so any change made by this control or elsewhere
    // recomposes the button icon and the slider.
    val volume by player.volume.collectAsState()
    val muted by player.isMuted.collectAsState()

    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    var dragging by remember { mutableStateOf(false) }
    // Keeping it open while dragging stops the slider collapsing when the pointer leaves the row
    // mid-drag.
    val expanded = hovered || dragging

    // Last non-zero volume (captured whether or not currently muted), restored when lifting a zero fader.
    var lastAudible by remember { mutableStateOf(100.0) }
    // Runs again on each volume change, but zero is skipped, so going 40 then 0 leaves lastAudible
    // at 40.
    LaunchedEffect(volume) { if (volume > 0) lastAudible = volume }

    // While muted the slider shows zero; the raw volume itself is left unchanged.
    val shown = if (muted) 0.0 else volume

    // The Box clips the full-width slider instead of squeezing it, so it is revealed over 180 ms.
    val sliderRevealWidth by animateDpAsState(if (expanded) sliderWidth.dp else 0.dp, tween(180))
    Row(modifier = modifier.hoverable(source), verticalAlignment = Alignment.CenterVertically) {
        // Checks run in order: unmute first, then lift a zero volume back to lastAudible,
        // otherwise mute.
        IconButton(onClick = {
            if (muted) {
                player.setMute(false)
            } else if (volume <= 0.0) {
                player.setVolume(lastAudible) // already silent, so just lift the fader
            } else {
                player.setMute(true)
            }
        }) {
            // Picks the icon from the shown value: muted or 0 gives the muted icon, 50 gives
            // medium, 80 gives full.
            val volumeIcon = when {
                shown <= 0 -> "icons/volume-muted.svg"
                shown < 33 -> "icons/volume-medium.svg"
                shown < 66 -> "icons/volume-medium.svg"
                else -> "icons/volume-full.svg"
            }
            Icon(
                painter = painterResource(volumeIcon),
                contentDescription = if (muted) "Unmute" else "Mute",
                tint = tint,
            )
        }
        Box(modifier = Modifier.width(sliderRevealWidth).clipToBounds(), contentAlignment = Alignment.TopStart) {
            Slider(
                value = shown.toFloat(),
                onValueChange = {
                    dragging = true
                    if (muted && it > 0) player.setMute(false)
                    player.setVolume(it.toDouble())
                },
                modifier = Modifier.width(sliderWidth.dp).padding(end = 8.dp),
                valueRange = 0f..100f,
                onValueChangeFinished = { dragging = false },
                colors = SliderDefaults.colors(
                    thumbColor = tint,
                    activeTrackColor = tint,
                    inactiveTrackColor = tint.copy(alpha = 0.3f),
                ),
            )
        }
    }
}
