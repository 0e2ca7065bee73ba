/*
 * Tests the picture-in-picture window that AuraPiP opens for a player: how it registers with
 * AuraPlaybackCoordinator and with the pipControls and fullscreenControls maps. It also checks
 * that closing the window undoes all of that, whether through its overlay, through AuraPiP.close
 * or through a system close event. Window work runs on the event thread through onEdt, and an
 * empty onEdt call waits for work already queued there before the state is read.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.mossip.auraplayer.engine.AuraPlayer
import java.awt.event.WindowEvent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** Needs a display (Xvfb). */
@OptIn(ExperimentalTestApi::class)
class PipTest {
    @Test
    fun `PiP window opens for the player and its overlay's close button disposes it`() = runComposeUiTest {
        // A 100 s duration gives seek a range to clamp to: Back 10s from 5 lands on 0 rather than
        // −5, and Forward 10s from 95 lands on 100 rather than 105.
        val player = AuraPlayer(duration = 100.0)
        onEdt { AuraPiP.open(player) }
        val window = assertNotNull(AuraPiP.pipWindow)
        assertSame(player, AuraPlaybackCoordinator.pipPlayer)
        assertTrue(window.isVisible && window.isAlwaysOnTop && window.isUndecorated)

        // The overlay the PiP host draws for this player.
        val overlay = assertNotNull(pipControls[player])
        setContent { Box(Modifier.size(400.dp, 225.dp)) { overlay() } }
        onRoot().performMouseInput { enter(center) }
        player.seek(5.0)
        // Lets pending UI work settle after the seek, before the button is clicked.
        waitForIdle()
        onNodeWithContentDescription("Back 10s").performClick()
        assertEquals(0.0, player.currentTime.value)
        player.seek(95.0)
        waitForIdle()
        onNodeWithContentDescription("Forward 10s").performClick()
        assertEquals(100.0, player.currentTime.value)

        onNodeWithContentDescription("Close").performClick()
        onEdt { }
        assertNull(AuraPiP.pipWindow)
        assertNull(AuraPlaybackCoordinator.pipPlayer)
        assertFalse(window.isDisplayable)
        assertNull(pipControls[player])
    }

    @Test
    fun `closing the PiP window from the control bar or the system leaves PiP`() {
        val player = AuraPlayer()
        onEdt { AuraPiP.open(player) }
        onEdt { AuraPiP.close(player) }
        assertNull(AuraPiP.pipWindow)
        assertNull(AuraPlaybackCoordinator.pipPlayer)

        onEdt { AuraPiP.open(player) }
        val window = assertNotNull(AuraPiP.pipWindow)
        // Dispatched on the event thread, as a close from the system would be.
        onEdt { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) }
        onEdt { }
        assertNull(AuraPiP.pipWindow)
        assertNull(AuraPlaybackCoordinator.pipPlayer)
        assertFalse(window.isDisplayable)
    }

    @Test
    fun `an inline surface's controls move to PiP without displacing the PiP window's overlay`() = runComposeUiTest {
        val player = AuraPlayer()
        val window = onEdt { ComposeWindow() }
        val inline: @Composable BoxScope.() -> Unit = { Text("inline") }
        // The surface is given its own inline controls, to check where they go when PiP opens.
        setContent { AuraPlayerHost(window) { AuraPlayerSurface(player, Modifier.size(200.dp), inline) } }
        onEdt { AuraPiP.open(player) }
        waitForIdle()
        // While in PiP, the inline controls leave fullscreenControls, and the PiP overlay is a
        // different composable from the inline one.
        assertNull(fullscreenControls[player])
        assertNotSame(inline, assertNotNull(pipControls[player]))

        onEdt { AuraPiP.close(player) }
        waitForIdle()
        // Leaving PiP puts the same inline controls back.
        assertSame(inline, fullscreenControls[player])
        onEdt { window.dispose() }
    }
}
