package com.syvedor.auraplayer.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import com.mossip.auraplayer.engine.AuraPlayer
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JLayeredPane
import kotlin.math.roundToInt

/**
 * The state of one window that hosts players: [AuraPlayerHost] makes it, the strategies hand it to
 * their player as its host, and [MacCanvasSurfaceStrategy] registers the window's surfaces here,
 * in order.
 */
class AuraHostState(val window: ComposeWindow) {
    /**
     * An entry's position in this list is its holeIndex. Removing an entry shifts every later one
     * down, as when index 1 becomes 0. The list is copy-on-write, so iterating it while another
     * thread registers or unregisters does not fail.
     */
    internal val entries = CopyOnWriteArrayList<SurfaceEntry>()

    /** One player surface in this window. */
    inner class SurfaceEntry internal constructor(val player: AuraPlayer) {
        // These flags are written and read from more than one thread, and @Volatile makes each
        // write visible without a lock.
        @Volatile var attached = false
        @Volatile var tornDown = false

        /** The surface's bounds in the window's root, in pixels; null before layout. */
        var bounds: Rect? = null

        /** The AWT component that shows this surface's video, made by [applyGeometry]. */
        var canvas: ComposePanel? = null
        // Set only together with canvas, when applyGeometry first builds the panel.
        internal var renderer: LastGoodFrameMac? = null
        // Held as Compose state so the panel's content picks up a new overlay without rebuilding
        // the panel.
        internal val overlay = mutableStateOf<@Composable () -> Unit>({})

        // Bounds are rounded to whole pixels, so Rect(40f, 20f, 240f, 120f) becomes Rectangle(40,
        // 20, 200, 100). holeIndex is -1 once the entry is no longer in the list.
        internal fun toGeom() = SurfaceGeom(
            holeIndex = entries.indexOf(this),
            rectPx = bounds?.let { Rectangle(it.left.roundToInt(), it.top.roundToInt(), it.width.roundToInt(), it.height.roundToInt()) },
            fullscreen = AuraPlaybackCoordinator.fullscreenPlayer === player,
        )
    }

    /**
     * Appended at the end, so a new entry's holeIndex is the number of entries it joins.
     */
    internal fun register(player: AuraPlayer): SurfaceEntry = SurfaceEntry(player).also { entries += it }

    /**
     * The entry stays in the list until unregister; only its flags change here.
     */
    internal fun markTornDown(entry: SurfaceEntry) {
        entry.tornDown = true
        entry.attached = false
    }

    /**
     * Every entry after this one moves down one holeIndex.
     */
    internal fun unregister(entry: SurfaceEntry) {
        entries -= entry
    }
}

/**
 * Places each entry's canvas in [host]'s window, on the Swing thread: made on first use, at
 * `rectPx` over [density] (the whole window when fullscreen, hidden while there is no rectangle),
 * with [overlay] shown above the video.
 */
internal fun applyGeometry(
    host: AuraHostState,
    entries: List<Pair<AuraHostState.SurfaceEntry, SurfaceGeom>>,
    density: Float,
    overlay: @Composable () -> Unit,
) {
    val layers = host.window.layeredPane
    for ((entry, geom) in entries) {
        // Assigned on every call, so an existing canvas also switches to the newest overlay.
        entry.overlay.value = overlay
        // The panel and its renderer are made once per entry, and later calls reuse them.
        val canvas = entry.canvas ?: ComposePanel().also { panel ->
            val renderer = LastGoodFrameMac()
            panel.setContent {
                Box(Modifier.fillMaxSize().background(Color.Black)) {
                    // The video is drawn first, so the overlay composed after it in the Box sits
                    // on top.
                    Canvas(Modifier.fillMaxSize()) { renderer.draw(DrawLetterboxedFrame(this)) }
                    entry.overlay.value()
                }
            }
            entry.renderer = renderer
            entry.canvas = panel
            // PALETTE_LAYER is above the layered pane's default layer, so the canvas covers the
            // window's ordinary content.
            layers.add(panel, JLayeredPane.PALETTE_LAYER)
        }
        val rect = geom.rectPx
        // Visibility is set before the null check, so a surface that loses its rectangle is hidden
        // rather than left at its old place.
        canvas.isVisible = rect != null
        if (rect == null) continue
        if (geom.fullscreen) {
            // In fullscreen the rectangle is ignored and the canvas fills the whole layered pane.
            canvas.setBounds(0, 0, layers.width, layers.height)
        } else {
            // Pixels are divided by density to get AWT units. At density 2, (40, 20, 200, 100)
            // becomes (20, 10, 100, 50).
            canvas.setBounds(
                (rect.x / density).roundToInt(), (rect.y / density).roundToInt(),
                (rect.width / density).roundToInt(), (rect.height / density).roundToInt(),
            )
        }
        canvas.revalidate()
    }
    // One repaint after every entry is placed.
    layers.repaint()
}
