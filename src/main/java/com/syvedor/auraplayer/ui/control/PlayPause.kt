/*
 * A play/pause toggle bound to the player's state flow. The icon and its content description
 * follow that state, and a click asks the player to pause only when it is playing.
 */
package com.syvedor.auraplayer.ui.control

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.mossip.auraplayer.engine.AuraPlayer
import com.mossip.auraplayer.engine.PlayerState

/** Play/pause button: shows pause while the player is playing, play otherwise. */
@Composable
fun PlayPause(player: AuraPlayer) {
    val state by player.playerState.collectAsState()
    val isPlaying = state == PlayerState.PLAYING
    // Any state other than PLAYING counts as not playing, so in that case a click calls
    // setPause(false).
    IconButton(onClick = { player.setPause(isPlaying) }) {
        Icon(
            painter = painterResource(if (isPlaying) "icons/pause.svg" else "icons/play.svg"),
            contentDescription = if (isPlaying) "Pause" else "Play",
            tint = Color.White,
        )
    }
}
