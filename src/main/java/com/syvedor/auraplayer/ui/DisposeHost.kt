/*
 * Effect result that detaches hostState from the player's host slot on dispose.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.runtime.DisposableEffectResult
import com.mossip.auraplayer.engine.AuraPlayer

class DisposeHost(
    private val player: AuraPlayer,
    private val hostState: AuraHostState,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves alone any host assigned since this one.
        if (player.host === hostState) player.host = null
    }
}
