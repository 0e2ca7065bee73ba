package com.syvedor.auraplayer.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.pointer.pointerInput
import com.mossip.auraplayer.engine.AuraPlayer
import com.syvedor.auraplayer.ui.control.PipOverlay
import java.awt.Dimension
import java.awt.MouseInfo
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities

/**
 * The picture-in-picture mini window: one small, always-on-top, undecorated window that shows the
 * coordinator's PiP player with [PipOverlay] as its controls. Dragging any point of it that is not
 * marked with [pipNoDrag] moves the window.
 */
object AuraPiP {
    /** The open PiP window, or null. */
    var pipWindow: ComposeWindow? = null
        /**
         * Only open and the closer it installs change this.
         */
        private set

    /** Puts [player] in PiP and shows it in the PiP window, opening the window if needed. */
    fun open(player: AuraPlayer) {
        // The role is taken first, which also takes the player out of fullscreen, as the
        // coordinator test shows.
        AuraPlaybackCoordinator.requestPiP(player)
        // Controls are keyed by player, and both buttons simply leave PiP.
        pipControls[player] = {
            PipOverlay(player, Modifier.fillMaxSize(), onClose = { close(player) }, onExpand = { close(player) })
        }
        // At most one PiP window exists; a later open reuses it.
        val window = pipWindow ?: ComposeWindow().also { window ->
            window.isUndecorated = true
            window.isAlwaysOnTop = true
            // 400 by 225 is 16:9.
            window.size = Dimension(400, 225)
            window.addWindowListener(object : WindowAdapter() {
                // Closing from the system leaves PiP, which disposes the window.
                override fun windowClosing(e: WindowEvent) {
                    // This closes whichever player holds PiP when the window closes, not
                    // necessarily the one that opened it.
                    AuraPlaybackCoordinator.pipPlayer?.let(::close)
                }
            })
            window.setContent {
                // An empty shell, since an isPip host shows only the PiP player.
                Box(Modifier.fillMaxSize().dragsWindow(window)) { AuraPlayerHost(window, isPip = true) {} }
            }
            pipWindow = window
        }
        // This is replaced on every open and captures this player and window. The coordinator
        // calls it when PiP ends, once per exit in its test.
        AuraPlaybackCoordinator.pipWindowCloser = {
            pipControls.remove(player)
            pipWindow = null
            // Swing windows are disposed on the event thread, whichever thread leaves PiP.
            SwingUtilities.invokeLater(window::dispose)
        }
        // Shown only after the closer is in place.
        window.isVisible = true
    }

    /** Takes [player] out of PiP, which closes the PiP window. */
    fun close(player: AuraPlayer) {
        // The window is disposed through the closer, not here.
        AuraPlaybackCoordinator.exitPiP(player)
    }
}

/** Windows (by handle) whose current press started on a [pipNoDrag] element. */
private val noDragPresses = ConcurrentHashMap.newKeySet<Long>()

/** A press on this element does not drag the PiP window with [windowHandle]. */
fun Modifier.pipNoDrag(windowHandle: Long): Modifier = pointerInput(windowHandle) {
    // Children see a press before their parents, so the window's drag handler finds the mark.
    awaitEachGesture {
        // requireUnconsumed = false marks the press even when a child button has already consumed
        // it.
        awaitFirstDown(requireUnconsumed = false)
        // The mark is keyed by window handle and cleared by that window's drag handler on the same
        // press.
        noDragPresses += windowHandle
    }
}

/** Moves [window] with the pointer while a press that did not start on a [pipNoDrag] is held. */
private fun Modifier.dragsWindow(window: ComposeWindow): Modifier = pointerInput(window) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // remove is true only for a marked press, and it also clears the mark for the next press.
        if (noDragPresses.remove(window.windowHandle)) return@awaitEachGesture
        // Screen coordinates are used because the window moves under the pointer, so positions
        // local to it would shift with every move.
        val start = MouseInfo.getPointerInfo()?.location ?: return@awaitEachGesture
        // Each move adds the total offset from the press to the original location, so small errors
        // do not build up.
        val origin = window.location
        while (true) {
            // The drag ends once the pressed pointer drops out of the events.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            // A move is skipped when no pointer info is available.
            val now = MouseInfo.getPointerInfo()?.location ?: continue
            window.setLocation(origin.x + now.x - start.x, origin.y + now.y - start.y)
        }
    }
}
