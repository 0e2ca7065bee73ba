package com.syvedor.auraplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity

import com.mossip.auraplayer.engine.AuraPlayer
import com.mossip.auraplayer.engine.OverlayMode

import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * macOS surface strategy: each player is registered with the window's [AuraHostState], and the
 * surface's layout bounds are applied through [applyGeometry] on the Swing event thread.
 *
 * In over-video mode the surface clears its own region so the video below shows through, and the
 * controls are drawn on a transparent layer above it.
 */
internal object MacCanvasSurfaceStrategy : VideoSurfaceStrategy {
    @Composable
    override fun Render(player: AuraPlayer, modifier: Modifier, controls: @Composable BoxScope.() -> Unit) {
        val density = LocalDensity.current.density
        val host = LocalAuraHost.current
            ?: error(
                "AuraPlayerSurface requires AuraPlayerHost at the root of your window. " +
                    "Wrap your content: AuraPlayerHost(window) { App() }"
            )
        // Keyed on player, so a new player gets a new entry and the DisposableEffect below
        // disposes the old one.
        val entry = remember(player) { host.register(player) }

        DisposableEffect(entry) {
            entry.attached = true
            onDispose {
                // Set before unregistering so geometry work already queued on the Swing thread
                // sees it and skips this entry.
                entry.tornDown = true
                host.markTornDown(entry)
                host.unregister(entry)
                // Swing components may only be changed on the event thread, so the frame clearing
                // and canvas removal are posted there.
                SwingUtilities.invokeLater {
                    entry.renderer?.clearRetainedFrame()
                    (entry.canvas?.parent as? JComponent)?.remove(entry.canvas)
                }
            }
        }

        // Over-video mode: this surface clears its own region so the video below shows through,
        // and the controls are drawn above it.
        val overlayMode by player.overlayMode.collectAsState()
        val overVideo = overlayMode == OverlayMode.OVER_VIDEO

        Box(
            modifier
                .onGloballyPositioned {
                    // Bounds are recorded on every layout pass, even if the entry is torn down
                    // before the queued work runs.
                    entry.bounds = it.boundsInRoot()
                    // Apply this entry's geometry on the Swing event thread, unless it was torn down meanwhile.
                    val work = Runnable {
                        if (!entry.tornDown) {
                            applyGeometry(host, listOf(entry to entry.toGeom()), density) {
                                Box(Modifier.fillMaxSize()) { controls() }
                            }
                        }
                    }
                    // When layout already runs on the event thread, geometry is applied at once
                    // rather than a frame later.
                    if (SwingUtilities.isEventDispatchThread()) {
                        work.run()
                    } else {
                        SwingUtilities.invokeLater(work)
                    }
                }
                .then(
                    // Clear this surface's region so the content beneath shows through.
                    if (overVideo) Modifier.drawBehind {
                        // With BlendMode.Clear the destination pixels are zeroed, so the colour
                        // given has no visible effect.
                        drawRect(color = Color.Black, blendMode = BlendMode.Clear)
                    } else Modifier,
                ),
        ) {
            if (overVideo) {
                Box(Modifier.fillMaxSize().background(Color.Transparent)) { controls() }
            }
        }
    }
}
