/*
 * Holds, as Compose state, which AuraPlayer is shown fullscreen and which in picture-in-picture,
 * so readers recompose when either changes. Requesting one mode for a player first takes it out of
 * the other, so these methods never leave a player in both; retiring a player clears whichever
 * slot it holds.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mossip.auraplayer.engine.AuraPlayer

object AuraPlaybackCoordinator {
    var fullscreenPlayer by mutableStateOf<AuraPlayer?>(null)
        private set

    var pipPlayer by mutableStateOf<AuraPlayer?>(null)
        private set

    /**
     * Only exitPiP invokes this, once, and clears it, and only when the exiting player is the
     * current PiP player.
     */
    internal var pipWindowCloser: (() -> Unit)? = null

    fun requestFullscreen(player: AuraPlayer) {
        if (pipPlayer === player) {
            exitPiP(player)
        }
        fullscreenPlayer = player
        player.enterFullscreen()
    }

    fun exitFullscreen(player: AuraPlayer) {
        if (fullscreenPlayer === player) {
            fullscreenPlayer = null
        }
        player.exitFullscreen()
    }

    fun toggleFullscreen(player: AuraPlayer) {
        if (fullscreenPlayer === player) exitFullscreen(player) else requestFullscreen(player)
    }

    fun requestPiP(player: AuraPlayer) {
        if (fullscreenPlayer === player) {
            exitFullscreen(player)
        }
        pipPlayer = player
    }

    fun exitPiP(player: AuraPlayer) {
        if (pipPlayer === player) {
            pipPlayer = null
            pipWindowCloser?.invoke()
            pipWindowCloser = null
        }
    }

    fun onPlayerRetired(player: AuraPlayer) {
        // Clears the slot without calling player.exitFullscreen, unlike exitFullscreen.
        if (fullscreenPlayer === player) fullscreenPlayer = null
        if (pipPlayer === player) exitPiP(player)
    }

}
