package com.syvedor.auraplayer.ui

import com.mossip.auraplayer.engine.AuraPlayer
import com.mossip.auraplayer.engine.Model2
import java.awt.Rectangle
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * The registries as the strategies call them, on the engine stand-in. Skia here has no Direct3D
 * or Metal render targets, so wiring stops at that call.
 */
class VideoRegistryTest {
    /**
     * Polls every 10 ms and fails with "timed out" after 5 s. It is used for resizes, which cannot
     * be read back at once.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun `Windows wiring starts the producer once and hands its first handles to one consumer`() {
        val player = AuraPlayer()
        val p = WindowsVideoRegistry.producerFor(player)
        val c = WindowsVideoRegistry.consumerFor(player, 7L)
        // Wiring fails at the render-target step, but the producer has already started. It holds
        // first handles and runs at 1280 x 720, and the player's render API and render context
        // have been set up.
        assertFailsWith<UnsatisfiedLinkError> { WindowsVideoRegistry.ensureConsumerWired(c, p, gr) }
        val first = p.firstHandles!!
        assertEquals(1280 to 720, Model2.getCurrentSize(player.nativeCtx))
        assertTrue(player.renderApiReady)
        assertContains(Model2.calls, "createRenderContext:${player.nativeCtx}")
        assertTrue(p.claimedFirstHandles.get())
        // Unwired, so the next call retries, without restarting the producer.
        assertEquals(0, c.wiredW)
        assertFailsWith<UnsatisfiedLinkError> { WindowsVideoRegistry.ensureConsumerWired(c, p, gr) }
        // Model2 hands out fresh handles on each start, so getting the same array back shows the
        // producer was not restarted.
        assertSame(first, p.firstHandles)
        // The same player and key give the same consumer back.
        assertSame(c, WindowsVideoRegistry.consumerFor(player, 7L))
    }

    @Test
    fun `Windows registry resizes, retires and drains`() {
        val player = AuraPlayer()
        val p = WindowsVideoRegistry.producerFor(player)
        runCatching { WindowsVideoRegistry.ensureConsumerWired(WindowsVideoRegistry.consumerFor(player, 1L), p, gr) }

        // A new video size asks for a clamped resize and drops the first handles.
        player.videoSize.value = 100 to 5_000
        // Each side is clamped into 160..3840, so 100 rises to 160 and 5000 falls to 3840.
        waitFor { Model2.getCurrentSize(player.nativeCtx) == (160 to 3840) }
        assertNull(p.firstHandles)

        // Retiring only queues the consumer; draining closes it.
        val c = WindowsVideoRegistry.consumerFor(player, 2L)
        // A fake resource handle and width are set, so that the release and reset done by draining
        // can be seen.
        c.d3d12Res[1] = 4242L
        c.wiredW = 640
        // As the strategy's effect retires it when the surface leaves composition.
        RetireConsumerOnDispose(player, 2L).dispose()
        assertFalse("releaseNative:4242" in Model2.calls)
        // Retiring removes the consumer from the registry, so the same key now yields a new one.
        assertNotSame(c, WindowsVideoRegistry.consumerFor(player, 2L))
        WindowsVideoRegistry.drainDisposals()
        assertContains(Model2.calls, "releaseNative:4242")
        assertContains(Model2.calls, "notifyDetached:${player.nativeCtx}")
        assertEquals(0, c.wiredW)

        // Retiring the player stops its producer.
        WindowsVideoRegistry.retirePlayer(player)
        assertEquals(0 to 0, Model2.getCurrentSize(player.nativeCtx))
        // A stopped producer has no front buffer.
        assertEquals(-1, Model2.acquireFront(player.nativeCtx))
        assertNotSame(p, WindowsVideoRegistry.producerFor(player))
    }

    @Test
    fun `viewport fits the buffer's aspect ratio, centred`() {
        // Fitting 1920 x 1080 into 800 x 800 scales by 800/1920 to 800 x 450, centred by (800 −
        // 450) / 2 = 175. The portrait case mirrors this on x.
        assertEquals(Rectangle(0, 175, 800, 450), WindowsSkiaSurfaceStrategy.computeViewport(1920, 1080, 800, 800))
        assertEquals(Rectangle(175, 0, 450, 800), WindowsSkiaSurfaceStrategy.computeViewport(1080, 1920, 800, 800))
    }

    @Test
    fun `macOS wiring starts the producer once and hands its first handles to one consumer`() {
        val player = AuraPlayer()
        val p = MacVideoRegistry.producerFor(player)
        val c = MacVideoRegistry.consumerFor(player, 7L)
        assertFailsWith<UnsatisfiedLinkError> { MacVideoRegistry.ensureConsumerWired(c, p, gr) }
        val first = p.firstHandles!!
        assertEquals(DEFAULT_W to DEFAULT_H, Model2.getCurrentSize(player.nativeCtx))
        assertTrue(player.renderApiReady)
        assertTrue(p.claimedFirstHandles.get())
        assertEquals(0, c.wiredW)
        assertFailsWith<UnsatisfiedLinkError> { MacVideoRegistry.ensureConsumerWired(c, p, gr) }
        assertSame(first, p.firstHandles)
    }

    @Test
    fun `macOS registry resizes, retires and drains`() {
        val player = AuraPlayer(videoSize = 5_000 to 90)
        val p = MacVideoRegistry.producerFor(player)
        runCatching { MacVideoRegistry.ensureConsumerWired(MacVideoRegistry.consumerFor(player, 1L), p, gr) }
        // The size given at construction, 5000 x 90, ends up as 3840 x 160, with each side clamped
        // into 160..3840.
        waitFor { Model2.getCurrentSize(player.nativeCtx) == (3840 to 160) }
        assertNull(p.firstHandles)

        val c = MacVideoRegistry.consumerFor(player, 2L)
        c.mtlTex[0] = 99L
        // On macOS the test retires through the registry directly. The texture handle stays until
        // drainDisposals clears it to 0.
        MacVideoRegistry.retireConsumer(player, 2L)
        assertEquals(99L, c.mtlTex[0])
        MacVideoRegistry.drainDisposals()
        assertEquals(0L, c.mtlTex[0])

        MacVideoRegistry.retirePlayer(player)
        assertEquals(0 to 0, Model2.getCurrentSize(player.nativeCtx))
    }

    /**
     * RegistryShutdownTest wires with this same context.
     */
    companion object {
        /** Never drawn with: wiring fails before Skia uses it. Kept reachable, so never freed. */
        val gr = SkikoAccess.directContextFromPtr(1L)
    }
}
