package com.syvedor.auraplayer.ui

import com.mossip.auraplayer.engine.AuraPlayer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Bookkeeping for ONE player's producer. */
class MacProducerResources(val player: AuraPlayer) {
    /** Native side is ready for the producer. */
    @Volatile var nativeReady = false

    /** The pump loop has been launched. */
    @Volatile var producerStarted = false

    /** The size-watch loop has been launched. */
    @Volatile var sizeWatchStarted = false

    /** Producer-filled handles for the consumer's first frame. */
    @Volatile var firstHandles: LongArray? = null

    /** Hands [firstHandles] to exactly one consumer. */
    val claimedFirstHandles = AtomicBoolean(false)

    /**
     * SupervisorJob keeps one failing loop (pump or size-watch) from cancelling the other.
     */
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
}
