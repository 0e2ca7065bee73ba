/*
 * Tests the window host, the player surface and the Mac canvas strategy against a real
 * ComposeWindow made on the AWT event thread, with one player per test instance. After each test
 * the player is retired from the coordinator and the window is disposed on that thread, so no role
 * carries into the next test. Colour checks sample the centre pixel of the root: white is the
 * shell, and black is a player covering it. onEdt runs a block on the event thread, waits for it,
 * and passes back its result or its exception.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.mossip.auraplayer.engine.AuraPlayer
import java.awt.Rectangle
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** Needs a display (Xvfb): a ComposeWindow is made on the AWT event thread. */
@OptIn(ExperimentalTestApi::class)
class HostTest {
    /**
     * The window is created when the test class is constructed, on the event thread, before
     * runComposeUiTest starts.
     */
    private val window = onEdt { ComposeWindow() }
    private val player = AuraPlayer()

    @AfterTest
    fun tearDown() {
        // Clears any fullscreen or PiP role this test left on the shared coordinator.
        AuraPlaybackCoordinator.onPlayerRetired(player)
        onEdt { window.dispose() }
    }

    /**
     * Takes the pixel at the centre of a screenshot of the root.
     */
    private fun ComposeUiTest.centre(): Color = onRoot().captureToImage().toPixelMap().let { it[it.width / 2, it.height / 2] }

    @Test
    fun `host shows the shell and covers it with the fullscreen or PiP player`() = runComposeUiTest {
        var pipHost by mutableStateOf(false)
        setContent {
            Box(Modifier.size(200.dp)) {
                // The shell is a white 200 dp box with a text, so the centre reads white until
                // something covers it.
                AuraPlayerHost(window, isPip = pipHost) { Box(Modifier.size(200.dp).background(Color.White)) { Text("shell") } }
            }
        }
        onNodeWithText("shell").assertExists()
        assertEquals(Color.White, centre())

        AuraPlaybackCoordinator.requestFullscreen(player)
        waitForIdle()
        // While the player is fullscreen, the host covers the shell with black.
        assertEquals(Color.Black, centre())

        // A PiP host covers only for the PiP player.
        pipHost = true
        waitForIdle()
        // The player is still fullscreen here, yet the PiP host shows the shell.
        assertEquals(Color.White, centre())
        // requestPiP also takes this player out of fullscreen, as the coordinator test checks, and
        // the PiP host now covers the shell.
        AuraPlaybackCoordinator.requestPiP(player)
        waitForIdle()
        assertEquals(Color.Black, centre())
        AuraPlaybackCoordinator.exitPiP(player)
        waitForIdle()
        assertEquals(Color.White, centre())
    }

    @Test
    fun `surface is a black placeholder while fullscreen or in PiP and registers its controls`() = runComposeUiTest {
        var shown by mutableStateOf(true)
        var host: AuraHostState? = null
        setContent {
            AuraPlayerHost(window) {
                host = LocalAuraHost.current
                if (shown) AuraPlayerSurface(player, Modifier.size(200.dp)) { Text("controls") }
            }
        }
        // Inline, the surface has already registered its controls under fullscreenControls for
        // this player.
        assertNotNull(fullscreenControls[player])
        // Inline, the strategy binds the player to this window's host.
        assertSame(host, player.host)

        AuraPlaybackCoordinator.requestPiP(player)
        waitForIdle()
        // The controls text is still found in this window after the player enters PiP.
        onNodeWithText("controls").assertExists()
        // The PiP host now finds the controls under PiP, and fullscreen no longer holds them.
        assertNotNull(pipControls[player])
        assertNull(fullscreenControls[player])

        AuraPlaybackCoordinator.requestFullscreen(player)
        waitForIdle()
        // In fullscreen the controls text is gone from this tree, and the centre is the black
        // placeholder.
        onNodeWithText("controls").assertDoesNotExist()
        assertEquals(Color.Black, centre())

        AuraPlaybackCoordinator.exitFullscreen(player)
        waitForIdle()
        shown = false
        waitForIdle()
        // Removing the surface from composition clears both its fullscreenControls entry and the
        // player's host.
        assertNull(fullscreenControls[player])
        assertNull(player.host)
    }

    @Test
    fun `canvas strategy registers its surface and places its canvas on the Swing thread`() = runComposeUiTest {
        var host: AuraHostState? = null
        var shown by mutableStateOf(true)
        setContent {
            AuraPlayerHost(window) {
                host = LocalAuraHost.current
                Box(Modifier.size(300.dp))
                if (shown) MacCanvasSurfaceStrategy.Render(player, Modifier.offset(20.dp, 10.dp).size(100.dp, 50.dp)) { Text("controls") }
            }
        }
        waitForIdle()
        // An empty onEdt waits until the event thread has run everything queued before it, such as
        // placing the canvas.
        onEdt { }
        val entry = host!!.entries.single()
        assertTrue(entry.attached)
        // The expected pixel rectangle equals the 20,10 offset and 100×50 size given in dp, so
        // this check relies on a density of 1.
        assertEquals(SurfaceGeom(0, Rectangle(20, 10, 100, 50), fullscreen = false), entry.toGeom())
        assertEquals(Rectangle(20, 10, 100, 50), entry.canvas!!.bounds)
        // The canvas is added to the window's layered pane.
        assertSame(window.layeredPane, entry.canvas!!.parent)

        // Fullscreen takes the whole window; no layout yet hides the canvas.
        AuraPlaybackCoordinator.requestFullscreen(player)
        // Applying the fullscreen geometry directly on the event thread sizes the canvas to the
        // whole layered pane.
        onEdt { applyGeometry(host!!, listOf(entry to entry.toGeom()), 1f) {} }
        assertEquals(window.layeredPane.bounds.size, entry.canvas!!.size)
        // A second registration gets index 1 and has no rectangle, since its bounds were never
        // set.
        val later = host!!.register(AuraPlayer())
        assertEquals(1, later.toGeom().holeIndex)
        assertNull(later.toGeom().rectPx)
        onEdt { applyGeometry(host!!, listOf(later to later.toGeom()), 2f) {} }
        // With no rectangle, the canvas is created but hidden.
        assertFalse(later.canvas!!.isVisible)
        later.bounds = Rect(40f, 20f, 240f, 120f)
        // At density 2, the pixel rect at (40,20) with size 200×100 halves to (20,10) with size
        // 100×50.
        onEdt { applyGeometry(host!!, listOf(later to later.toGeom()), 2f) {} }
        assertEquals(Rectangle(20, 10, 100, 50), later.canvas!!.bounds)

        shown = false
        waitForIdle()
        onEdt { }
        // Removing the surface marks its entry torn down and unregisters it. The later entry moves
        // to index 0, and the first canvas is taken off the pane.
        assertTrue(entry.tornDown)
        assertEquals(listOf(later), host!!.entries)
        assertEquals(0, later.toGeom().holeIndex)
        assertNull(entry.canvas!!.parent)
    }
}

/**
 * Runs block on the AWT event thread and waits for it to finish. runCatching carries any failure
 * back, and getOrThrow rethrows it on the calling thread as itself, not wrapped by invokeAndWait.
 */
internal fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    // result is set by the time this runs, because invokeAndWait returns only after the block has
    // run.
    return result!!.getOrThrow()
}
