/*
 * Shows a small ComposeWindow and waits for its redrawer to appear. It then checks, through
 * SkikoAccess and the modal2 helpers, that the device and GPU context lookups all answer null on a
 * software redrawer. What the lookups print is captured so their messages can be checked too.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.material.Text
import androidx.compose.ui.awt.ComposeWindow
import com.syvedor.auraplayer.ui.modal2.extractDirect3DDevicePtr
import com.syvedor.auraplayer.ui.modal2.extractGrDirectContextPtr
import com.syvedor.auraplayer.ui.modal2.extractRedrawer
import java.awt.Dimension
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** Needs a display (Xvfb): the redrawer exists once the window is shown. */
class SkikoAccessTest {
    /**
     * Swaps System.out for an auto-flushing buffer while block runs and restores it in finally, so
     * a failing assertion inside still puts the stream back.
     */
    private fun printed(block: () -> Unit): String {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        try { block() } finally { System.setOut(out) }
        return buffer.toString()
    }

    @Test
    fun `reflection reaches the window's redrawer and finds no GPU device on it here`() {
        val window = onEdt {
            ComposeWindow().apply {
                size = Dimension(200, 100)
                setContent { Text("x") }
                isVisible = true
            }
        }
        try {
            // Polls every 50 ms for up to 10 s, since the redrawer may appear only some time after
            // the window is shown. The assertion below fails if it never does.
            val end = System.currentTimeMillis() + 10_000
            while (extractRedrawer(window) == null && System.currentTimeMillis() < end) Thread.sleep(50)
            val redrawer = assertNotNull(extractRedrawer(window))
            // A software redrawer has no device: the lookups reach it and answer null.
            val said = printed {
                assertNull(SkikoAccess.devicePtr(window))
                assertNull(extractDirect3DDevicePtr(window))
                assertNull(SkikoAccess.grContextPtr(window))
                assertNull(extractGrDirectContextPtr(redrawer))
            }
            assertContains(said, "device field failed on ${redrawer.javaClass.simpleName}")
            assertContains(said, "unexpected redrawer type: ${redrawer.javaClass.name}")
            assertContains(said, "extractGrDirectContextPtr failed")
        } finally {
            onEdt { window.dispose() }
        }
    }
}
