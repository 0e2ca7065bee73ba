/*
 * Combines the player's current time and duration, both collected as state, into one text that
 * updates when either changes.
 */
package com.syvedor.auraplayer.ui.control

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.mossip.auraplayer.engine.AuraPlayer

/** "current / total", e.g. "1:05 / 1:02:03". */
@Composable
fun TimeLabel(player: AuraPlayer) {
    val time by player.currentTime.collectAsState()
    val total by player.duration.collectAsState()
    Text("${fmt(time)} / ${fmt(total)}", color = Color.White, fontSize = 12.sp)
}

/** Whole seconds as m:ss, or h:mm:ss from one hour on. */
fun fmt(seconds: Double): String {
    // The value is truncated to whole seconds, so 65.9 gives 1:05. For 3723, h=1, m=2 and s=3,
    // which reads 1:02:03.
    val t = seconds.toLong()
    val h = t / 3600
    val m = t % 3600 / 60
    val s = t % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
