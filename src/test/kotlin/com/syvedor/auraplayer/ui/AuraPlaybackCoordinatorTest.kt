/*
 * Checks the fullscreen and PiP roles on the shared coordinator object. One player holds
 * fullscreen and one holds PiP. Taking one role drops the other for that player, and retiring
 * players clears the roles. The roles live in a singleton, so state carries from one step to the
 * next in the test.
 */
package com.syvedor.auraplayer.ui

import com.mossip.auraplayer.engine.AuraPlayer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class AuraPlaybackCoordinatorTest {
    @Test
    fun `fullscreen and PiP roles`() {
        val a = AuraPlayer()
        val b = AuraPlayer()
        var closed = 0
        AuraPlaybackCoordinator.requestPiP(a)
        // The closer is set after the first requestPiP, so the count covers only PiP windows
        // closed from here on.
        AuraPlaybackCoordinator.pipWindowCloser = { closed++ }

        // Taking fullscreen leaves PiP and closes the PiP window once.
        AuraPlaybackCoordinator.requestFullscreen(a)
        assertSame(a, AuraPlaybackCoordinator.fullscreenPlayer)
        assertNull(AuraPlaybackCoordinator.pipPlayer)
        assertEquals(1, closed)
        assertTrue(a.fullscreen)

        // Taking PiP leaves fullscreen.
        AuraPlaybackCoordinator.requestPiP(a)
        assertNull(AuraPlaybackCoordinator.fullscreenPlayer)
        assertSame(a, AuraPlaybackCoordinator.pipPlayer)
        assertFalse(a.fullscreen)

        // A stale caller keeps the holder but still has its own state reset.
        AuraPlaybackCoordinator.toggleFullscreen(b)
        AuraPlaybackCoordinator.requestFullscreen(a)
        AuraPlaybackCoordinator.exitFullscreen(b)
        assertSame(a, AuraPlaybackCoordinator.fullscreenPlayer)
        assertFalse(b.fullscreen)

        // Toggling while holding fullscreen releases it and resets the player's flag.
        AuraPlaybackCoordinator.toggleFullscreen(a)
        assertNull(AuraPlaybackCoordinator.fullscreenPlayer)
        assertFalse(a.fullscreen)

        // Retiring clears the roles without calling the player back.
        AuraPlaybackCoordinator.requestFullscreen(b)
        AuraPlaybackCoordinator.requestPiP(a)
        AuraPlaybackCoordinator.pipWindowCloser = { closed++ }
        // Retiring b, the fullscreen holder, does not touch the closer. Retiring a, the PiP
        // holder, runs the closer set just above, which raises the count from 1 to 2.
        AuraPlaybackCoordinator.onPlayerRetired(b)
        AuraPlaybackCoordinator.onPlayerRetired(a)
        assertNull(AuraPlaybackCoordinator.fullscreenPlayer)
        assertNull(AuraPlaybackCoordinator.pipPlayer)
        assertTrue(b.fullscreen)
        assertEquals(2, closed)
    }
}
