/*
 * Shows a two-level settings menu for one player. A remembered page value decides what the column
 * holds. On Root it shows one row per rootEntries pair, and each row switches to its page. On any
 * other page it shows a Back row to Root, followed by that page's option list from the menu
 * package. Every row goes through MenuEntry.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mossip.auraplayer.engine.AuraPlayer
import com.syvedor.auraplayer.ui.menu.AudioDeviceOptions
import com.syvedor.auraplayer.ui.menu.MenuPage
import com.syvedor.auraplayer.ui.menu.QualityOptions
import com.syvedor.auraplayer.ui.menu.SpeedOptions
import com.syvedor.auraplayer.ui.menu.SubtitleOptions
import com.syvedor.auraplayer.ui.menu.TracksOptions

/**
 * The Root page lists its rows in this order; each entry pairs the page to open with its label.
 */
private val rootEntries = listOf(
    MenuPage.Subtitles to "Subtitles",
    MenuPage.Speed to "Speed",
    MenuPage.Tracks to "Tracks",
    MenuPage.Quality to "Quality",
    MenuPage.AudioDevice to "Audio device",
)

/** The settings drilldown: Root lists the pages, each page has a way back to Root. */
@Composable
fun DefaultSettingsMenu(player: AuraPlayer) {
    // Kept with remember, so the menu starts again at Root each time this composable re-enters
    // composition.
    var page by remember { mutableStateOf<MenuPage>(MenuPage.Root) }
    // A fixed width, since the popover measures its content unbounded; dark, for the white rows.
    Column(Modifier.width(300.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xF0202020)).padding(vertical = 6.dp)) {
        if (page == MenuPage.Root) {
            rootEntries.forEach { (target, label) -> MenuEntry(label) { page = target } }
        } else {
            MenuEntry("‹ Back") { page = MenuPage.Root }
            // Root is handled by the branch above, so its arm here draws nothing.
            when (page) {
                MenuPage.Subtitles -> SubtitleOptions(player)
                MenuPage.Speed -> SpeedOptions(player)
                MenuPage.Tracks -> TracksOptions(player)
                MenuPage.Quality -> QualityOptions(player)
                MenuPage.AudioDevice -> AudioDeviceOptions(player)
                MenuPage.Root -> Unit
            }
        }
    }
}

@Composable
private fun MenuEntry(label: String, onClick: () -> Unit) {
    // The clickable comes before the padding, so the whole padded, full-width row takes the click,
    // not just the text.
    Text(
        label,
        color = Color.White,
        fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
    )
}
