/*
 * Starts the example on the Swing event thread: it builds one player, opens one window whose
 * content is a host holding that player's surface with the control bar over it, and then shows the
 * window.
 */
package com.syvedor.auraplayer.example

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import com.mossip.auraplayer.engine.AudioDevice
import com.mossip.auraplayer.engine.AuraPlayer
import com.mossip.auraplayer.engine.Track
import com.syvedor.auraplayer.ui.AuraControlBar
import com.syvedor.auraplayer.ui.AuraPlayerHost
import com.syvedor.auraplayer.ui.AuraPlayerSurface
import java.awt.Dimension
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/** One window that hosts one player (the engine stand-in) with its control bar. */
fun main() = SwingUtilities.invokeLater {
    // The duration is in seconds, so 5,423 reads as 1:30:23 in the time label; the track list has
    // two entries each of sub, audio and video.
    val player = AuraPlayer(
        duration = 5_423.0,
        tracks = listOf(
            Track(1, "sub", "English", "en"), Track(2, "sub", "", "es"),
            Track(1, "audio", "Stereo", "en"), Track(2, "audio", "Commentary", "en"),
            Track(1, "video", height = 720), Track(2, "video", height = 1080),
        ),
        devices = listOf(AudioDevice("default", "System default"), AudioDevice("hdmi", "HDMI output")),
        videoSize = 1920 to 1080,
    )
    val window = ComposeWindow()
    window.title = "AuraPlayer example"
    window.size = Dimension(960, 540)
    // Closing this window ends the whole process.
    window.defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
    window.setContent {
        AuraPlayerHost(window) {
            // The trailing lambda passes the control bar as the surface's controls content, so it
            // is drawn over the video.
            AuraPlayerSurface(player, Modifier.fillMaxSize()) { AuraControlBar(player) }
        }
    }
    // The window is shown only after its content is set.
    window.isVisible = true
}
