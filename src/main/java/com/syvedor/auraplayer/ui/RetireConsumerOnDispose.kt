package com.syvedor.auraplayer.ui

import androidx.compose.runtime.DisposableEffectResult
import com.mossip.auraplayer.engine.AuraPlayer

/**
 * Retires [devicePtr] for [player] from the [WindowsVideoRegistry] when this
 * effect is disposed.
 */
class RetireConsumerOnDispose(
    private val player: AuraPlayer,
    private val devicePtr: Long,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so the registry stops counting this device pointer
     * for the player.
     */
    override fun dispose() {
        WindowsVideoRegistry.retireConsumer(player, devicePtr)
    }
}
