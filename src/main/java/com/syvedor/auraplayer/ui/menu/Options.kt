/*
 * Menu panels in Compose that read a player's observable state and send the user's choices back
 * through its setters. Each panel collects the player's flows as Compose state. A tap only calls a
 * setter, and the check marks and highlights change once the player publishes new state, since no
 * selection is kept locally. The subtitle, audio and video panels share one pattern: filter the
 * track list by type, find the current track of that type, and render an extra first row plus one
 * OptionRow per track. The speed panel sends its slider, step buttons and preset chips through
 * setSpeed.
 */
package com.syvedor.auraplayer.ui.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvedor.auraplayer.ui.logo.Check
import com.mossip.auraplayer.engine.AuraPlayer

/**
 * Preset chips in left-to-right order. A chip is highlighted only when the player's speed equals
 * its value exactly as a Double, so a slider drag that stops at 1.49 highlights none. The premium
 * flag only adds the badge in SpeedChip; tapping still calls setSpeed.
 */
private val speedOptions = listOf(
    SpeedOption(1.0, "1.0", "Normal"),
    SpeedOption(1.25, "1.25"),
    SpeedOption(1.5, "1.5"),
    SpeedOption(2.0, "2.0"),
    SpeedOption(3.0, "3.0", premium = true),
)

/**
 * Lists tracks of type "sub" and switches them with the "sid" selector. The "Off" row is checked
 * when no current track has type "sub", and it sends "no" in place of an id.
 */
@Composable
fun SubtitleOptions(player: AuraPlayer) {
    val tracks by player.tracks.collectAsState()
    val current by player.currentTrack.collectAsState()
    val subs = tracks.filter { it.type == "sub" }
    val currentSub = current.firstOrNull { it.type == "sub" }

    Column(modifier = Modifier.fillMaxWidth()) {
        OptionRow(
            label = "Off",
            selected = currentSub == null,
            onClick = { player.setTrack("sid", "no") },
        )
        subs.forEach { t ->
            val label = t.title.ifBlank { t.lang ?: "Track ${t.id}" }
            OptionRow(
                label = label,
                selected = currentSub?.id == t.id,
                onClick = { player.setTrack("sid", t.id) },
            )
        }
    }
}

/**
 * Same scheme as the subtitle panel, but for tracks of type "audio" and the "aid" selector.
 */
@Composable
fun TracksOptions(player: AuraPlayer) {
    val tracks by player.tracks.collectAsState()
    val current by player.currentTrack.collectAsState()
    val subs = tracks.filter { it.type == "audio" }
    val currentSub = current.firstOrNull { it.type == "audio" }

    Column(modifier = Modifier.fillMaxWidth()) {
        OptionRow(
            label = "Off",
            selected = currentSub == null,
            onClick = { player.setTrack("aid", "no") },
        )
        subs.forEach { t ->
            val label = t.title.ifBlank { t.lang ?: "Track ${t.id}" }
            OptionRow(
                label = label,
                selected = currentSub?.id == t.id,
                onClick = { player.setTrack("aid", t.id) },
            )
        }
    }
}

/**
 * Shows the current speed, with step buttons, a slider and preset chips, all of which only call
 * setSpeed and redraw when the speed flow emits.
 */
@Composable
fun SpeedOptions(player: AuraPlayer) {
    val current by player.speed.collectAsState()

    Column {
        Spacer(Modifier.height(30.dp))
        Text(
            text = "${"%.2f".format(current)}x",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(10.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = { player.setSpeed((current.toFloat() - 0.25f).coerceAtLeast(0.25f).toDouble()) },
                modifier = Modifier.size(28.dp),
            ) { Text("-0.25", color = Color.White, fontSize = 9.sp, maxLines = 1) }

            // The range 0.25..3.0 matches the clamps on both step buttons. The thumb follows the
            // player's speed, not local state, and each drag event calls setSpeed.
            Slider(
                value = current.toFloat(),
                onValueChange = { player.setSpeed(it.toDouble()) },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                valueRange = 0.25f..3.0f,
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = Color.White,
                    inactiveTrackColor = Color.White.copy(alpha = 0.25f),
                ),
            )

            IconButton(
                onClick = { player.setSpeed((current.toFloat() + 0.25f).coerceAtMost(3.0f).toDouble()) },
                modifier = Modifier.size(28.dp),
            ) { Text("+0.25", color = Color.White, fontSize = 9.sp, maxLines = 1) }
        }

        Spacer(Modifier.height(16.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip gets weight 1f, so the five presets split the row width equally.
            speedOptions.forEach { option ->
                SpeedChip(
                    option = option,
                    selected = current == option.value,
                    onClick = { player.setSpeed(option.value) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * One preset as a pill label, with a tinted background when selected and a caption line beneath.
 */
@Composable
private fun SpeedChip(
    option: SpeedOption,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The outer Box stacks its children in order, so the badge drawn second sits on top of the
        // pill.
        Box {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(50))
                    .background(
                        if (selected) Color.White.copy(alpha = 0.18f)
                        else Color.White.copy(alpha = 0.06f)
                    )
                    .clickable(onClick = onClick)
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = option.label,
                    color = Color.White,
                    fontSize = 13.sp,
                )
            }
            if (option.premium) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .offset(x = (-4).dp, y = (-4).dp)
                        .size(16.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFFE53935)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "P",
                        color = Color.White,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.height(2.dp))
        Text(
            text = option.caption ?: "",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 10.sp,
        )
    }
}

@Composable
fun AudioDeviceOptions(player: AuraPlayer) {
    // remember has no keys, so the device list is read once when the panel enters composition and
    // is not refreshed while it stays shown. Every row passes selected = false, so no device is
    // ever checked.
    val devices = remember { player.audioDevices() }

    Column {
        devices.forEach { d ->
            OptionRow(
                label = d.description,
                selected = false,
                onClick = { player.setAudioDevice(d) },
            )
        }
    }
}

/**
 * Lists tracks of type "video" labelled by height, so a height of 720 shows "720p". "Auto" is
 * checked when no current track has type "video", and it passes -1 rather than an id.
 */
@Composable
fun QualityOptions(player: AuraPlayer) {
    val quality by player.tracks.collectAsState()
    val current by player.currentTrack.collectAsState()
    val vids = quality.filter { it.type == "video" }
    val currentQuality = current.firstOrNull { it.type == "video" }

    Column {
        OptionRow(
            label = "Auto",
            selected = currentQuality == null,
            onClick = { player.setTrack("video", -1) },
        )
        vids.forEach { d ->
            val label = "${d.height}p"
            OptionRow(
                label = label,
                selected = currentQuality?.id == d.id,
                onClick = { player.setTrack("video", d.id) },
            )
        }
    }
}

/**
 * Shared row for the track and device panels: the whole row is clickable and shows a check mark
 * when selected.
 */
@Composable
private fun OptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 18dp slot is reserved even when unchecked, so labels line up across checked
        // and unchecked rows.
        Box(
            modifier = Modifier.size(18.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Icon(
                    imageVector = Check(Color.White),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.Unspecified,
                )
            }
        }
        Spacer(Modifier.width(16.dp))
        Text(
            text = label,
            color = Color.White,
            fontSize = 14.sp,
        )
    }
}
