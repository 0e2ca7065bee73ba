/*
 * Wires one player on each of the Windows and macOS registries and shuts both registries down. It
 * then checks that each player is released, that its producer reports no size, and that each
 * registry keeps its shutting-down flag.
 */
package com.syvedor.auraplayer.ui

import com.mossip.auraplayer.engine.AuraPlayer
import com.mossip.auraplayer.engine.Model2
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Shutdown is one-way for the JVM, so it has a class (and a forked JVM) of its own. */
class RegistryShutdownTest {
    @Test
    fun `shutdown stops the producers, releases the players and stays shut`() {
        val onWindows = AuraPlayer()
        val onMac = AuraPlayer()
        // Wiring throws here once the producer is running, so the failure is swallowed and only
        // the started producer matters.
        runCatching { WindowsVideoRegistry.ensureConsumerWired(WindowsVideoRegistry.consumerFor(onWindows, 1L), WindowsVideoRegistry.producerFor(onWindows), VideoRegistryTest.gr) }
        runCatching { MacVideoRegistry.ensureConsumerWired(MacVideoRegistry.consumerFor(onMac, 1L), MacVideoRegistry.producerFor(onMac), VideoRegistryTest.gr) }

        WindowsVideoRegistry.shutdown()
        MacVideoRegistry.shutdown()
        for (player in listOf(onWindows, onMac)) {
            assertTrue(player.released)
            assertEquals(0 to 0, Model2.getCurrentSize(player.nativeCtx))
        }
        assertTrue(WindowsVideoRegistry.shuttingDown)
        assertTrue(MacVideoRegistry.shuttingDown)
    }
}
