/*
 * Tracks, for one player, volatile flags for the one-time native setup, producer start and
 * size-watch steps, plus start-time handles guarded by an atomic flag so only one compareAndSet
 * winner claims them, and a background coroutine scope.
 */
package com.syvedor.auraplayer.ui

import com.mossip.auraplayer.engine.AuraPlayer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class ProducerResources(val player: AuraPlayer) {
    @Volatile var nativeReady: Boolean = false
    @Volatile var producerStarted: Boolean = false
    @Volatile var sizeWatchStarted: Boolean = false

    /** Pre-minted handles from startProducer; the first consumer to claim them wraps them. */
    @Volatile var firstHandles: LongArray? = null
    val claimedFirstHandles = AtomicBoolean(false)

    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
}
