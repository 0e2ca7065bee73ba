package com.syvedor.auraplayer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.mossip.auraplayer.engine.AuraPlayer
import com.mossip.auraplayer.engine.Track
import com.syvedor.auraplayer.ui.global.PopoverAnchored
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MenuTest {
    @Test
    fun `settings popover drills into speed and subtitles`() = runComposeUiTest {
        val english = Track(1, "sub", "English", "en")
        // The Spanish track has an empty title, which checks that its language is shown instead.
        // The audio track reuses id 1 to check that choosing a subtitle matches on type as well as
        // id: setTrack("sid", 1) maps to type "sub" and finds English only.
        val player = AuraPlayer(tracks = listOf(english, Track(2, "sub", "", "es"), Track(1, "audio", "Stereo")))
        setContent { Box(Modifier.size(800.dp, 600.dp)) { AuraControlBar(player) } }
        onRoot().performMouseInput { enter(center) }
        onNodeWithContentDescription("Settings").performClick()

        onNodeWithText("Speed").performClick()
        onNodeWithText("1.00x").assertExists()
        // Picking the 1.5 preset sets the player's speed. The step button then adds 0.25, so 1.5
        // becomes 1.75, shown with two decimals.
        onNodeWithText("1.5").performClick()
        assertEquals(1.5, player.speed.value)
        onNodeWithText("+0.25").performClick()
        onNodeWithText("1.75x").assertExists()

        onNodeWithText("‹ Back").performClick()
        onNodeWithText("Subtitles").performClick()
        onNodeWithText("es").assertExists()
        onNodeWithText("English").performClick()
        assertEquals(listOf(english), player.currentTrack.value)
        // Off selects no subtitle track. With only English selected, dropping the sub entry leaves
        // the list empty.
        onNodeWithText("Off").performClick()
        assertTrue(player.currentTrack.value.isEmpty())
    }

    @Test
    fun `popover toggles on click and opens above the anchor when there is room, else below`() = runComposeUiTest {
        // Held in Compose state, so that changing it later moves the anchor by recomposition.
        var anchorY by mutableStateOf(400)
        setContent {
            Box(Modifier.size(400.dp, 600.dp)) {
                Box(Modifier.offset(y = anchorY.dp)) {
                    PopoverAnchored(popup = { Text("popup", Modifier.width(100.dp).height(80.dp)) }) { Text("anchor") }
                }
            }
        }
        onNodeWithText("anchor").performClick()
        val anchor = onNodeWithText("anchor").getBoundsInRoot()
        var popup = onNodeWithText("popup").getBoundsInRoot()
        // At y = 400 the 80 dp popup plus a 10 dp gap fits above the anchor, so the popup's bottom
        // sits 10 dp over the anchor's top.
        assertEquals(anchor.top - 10.dp, popup.bottom)

        onNodeWithText("anchor").performClick()
        onNodeWithText("popup").assertDoesNotExist()

        // At y = 40 there is no room for 80 dp above, so the next open goes below, again 10 dp
        // away.
        anchorY = 40
        onNodeWithText("anchor").performClick()
        popup = onNodeWithText("popup").getBoundsInRoot()
        assertEquals(onNodeWithText("anchor").getBoundsInRoot().bottom + 10.dp, popup.top)
        // Centred on the anchor, but kept 12 dp from the left edge.
        assertEquals(12.dp, popup.left)
    }

    @Test
    fun `hover popover outlasts a 150 ms gap, then closes`() = runComposeUiTest {
        // With auto-advance off, time moves only through advanceTimeBy, so the open and close
        // delays are checked at exact points.
        mainClock.autoAdvance = false
        var open: MutableState<Boolean>? = null
        setContent {
            Box(Modifier.size(400.dp)) {
                Box(Modifier.offset(y = 200.dp)) {
                    PopoverAnchored(hoverEnabled = true, onChange = { open = it }, popup = { Text("popup") }) { Text("anchor") }
                }
            }
        }
        onNodeWithText("anchor").performMouseInput { enter(center) }
        mainClock.advanceTimeBy(100)
        assertTrue(open!!.value)
        // Moving far outside the anchor ends the hover. 100 ms later the popover is still open and
        // 200 ms later it has closed, so the close waits more than 100 ms and less than 200 ms.
        onNodeWithText("anchor").performMouseInput { moveTo(Offset(-300f, -300f)) }
        mainClock.advanceTimeBy(100)
        assertTrue(open!!.value)
        mainClock.advanceTimeBy(100)
        assertFalse(open!!.value)
    }
}
