/*
 * Drives the control bar, the seek bar and the volume slider through Compose UI tests, using mouse
 * input against a real player. The first test holds the test clock still and advances it by hand,
 * so showing, hiding and tap handling happen at set points. The assertions combine node lookups by
 * content description, text and test tag with reads of the player's state flows and the
 * coordinator's fullscreen holder.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.mossip.auraplayer.engine.AuraPlayer
import com.mossip.auraplayer.engine.PlayerState
import com.syvedor.auraplayer.ui.control.AuraVolumeSlider
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ControlsTest {
    @Test
    fun `control bar shows on enter, taps play and pause, double tap goes fullscreen, hides when idle`() = runComposeUiTest {
        val player = AuraPlayer(duration = 5_423.0)
        // With a manual clock, none of the bar's timed behaviour moves until advanceTimeBy is
        // called.
        mainClock.autoAdvance = false
        setContent { Box(Modifier.size(600.dp, 300.dp)) { AuraControlBar(player, hideAfterMs = 1_000) } }
        // Before any pointer has entered, the bar is not shown.
        mainClock.advanceTimeBy(600)
        onNodeWithContentDescription("Play").assertDoesNotExist()

        onRoot().performMouseInput { enter(center) }
        mainClock.advanceTimeBy(100)
        onNodeWithContentDescription("Play").assertExists()
        // 5,423 s is formatted as 1:30:23.
        onNodeWithText("0:00 / 1:30:23").assertExists()

        onRoot().performMouseInput { click(center) }
        // The clock moves 600 ms before the check, leaving time for the click to count as a single
        // tap rather than the first half of a double tap.
        mainClock.advanceTimeBy(600)
        assertEquals(PlayerState.PLAYING, player.playerState.value)
        onNodeWithContentDescription("Pause").assertExists()
        // Idle while playing hides the bar.
        mainClock.advanceTimeBy(1_600)
        onNodeWithContentDescription("Pause").assertDoesNotExist()
        // Each later tap toggles from the state it finds.
        onRoot().performMouseInput { click(center) }
        mainClock.advanceTimeBy(600)
        assertEquals(PlayerState.PAUSED, player.playerState.value)
        onRoot().performMouseInput { click(center) }
        mainClock.advanceTimeBy(600)
        assertEquals(PlayerState.PLAYING, player.playerState.value)

        // A small move counts as activity and brings the bar back, so the Pause button can be
        // found and clicked.
        onRoot().performMouseInput { moveBy(center.copy(x = 5f, y = 0f)) }
        mainClock.advanceTimeBy(100)
        onNodeWithContentDescription("Pause").performClick()
        mainClock.advanceTimeBy(100)
        assertEquals(PlayerState.PAUSED, player.playerState.value)
        // Paused, it stays.
        mainClock.advanceTimeBy(3_000)
        onNodeWithContentDescription("Play").assertExists()

        // After the double tap the player holds fullscreen and is still PAUSED, so neither click
        // of the pair toggled playback.
        onRoot().performMouseInput { doubleClick(center) }
        mainClock.advanceTimeBy(600)
        assertSame(player, AuraPlaybackCoordinator.fullscreenPlayer)
        assertEquals(PlayerState.PAUSED, player.playerState.value)
        // In fullscreen the bar offers Exit fullscreen; clicking it clears the player's fullscreen
        // flag.
        onNodeWithContentDescription("Exit fullscreen").performClick()
        mainClock.advanceTimeBy(100)
        assertFalse(player.fullscreen)

        // Leaving hides at once.
        onRoot().performMouseInput { moveTo(Offset(-10f, -10f)) }
        // Only 600 ms pass, which is under hideAfterMs, so the bar disappears because the pointer
        // left, not because of the idle timer.
        mainClock.advanceTimeBy(600)
        onNodeWithContentDescription("Play").assertDoesNotExist()
    }

    @Test
    fun `seek bar seeks to the pressed and dragged fraction, without reaching the surface tap`() = runComposeUiTest {
        // With a duration of 200 s, a click at 25% of the width should seek to about 50 s; the
        // check allows 1 s either way.
        val player = AuraPlayer(duration = 200.0)
        setContent {
            Box(Modifier.size(600.dp, 300.dp)) {
                AuraControlBar(player, seekBar = { DefaultSeekBar(player, Modifier.testTag("seek")) })
            }
        }
        onRoot().performMouseInput { enter(center) }
        onNodeWithTag("seek").performMouseInput { click(percentOffset(0.25f, 0.5f)) }
        assertEquals(50.0, player.currentTime.value, 1.0)
        onNodeWithTag("seek").performMouseInput {
            moveTo(percentOffset(0.5f, 0.5f))
            press()
            moveTo(percentOffset(0.75f, 0.5f))
            // A position at 150% of the width clamps to exactly the end, 200 s.
            moveTo(percentOffset(1.5f, 0.5f))
            release()
        }
        assertEquals(200.0, player.currentTime.value)
        mainClock.advanceTimeBy(600)
        // The player never started playing, so the seek bar's presses did not reach the surface's
        // play/pause tap.
        assertEquals(PlayerState.PAUSED, player.playerState.value)
    }

    @Test
    fun `volume button unmutes, lifts a zero fader, or mutes`() = runComposeUiTest {
        val player = AuraPlayer()
        // The player starts unmuted, so the button reads Mute.
        setContent { AuraVolumeSlider(player) }
        onNodeWithContentDescription("Mute").performClick()
        assertTrue(player.isMuted.value)
        onNodeWithContentDescription("Unmute").performClick()
        assertFalse(player.isMuted.value)

        // The volume is set to 40 and then to 0, waiting for idle after each step so the slider
        // sees both values. With the fader at zero, the button press restores 40 and leaves mute
        // off.
        player.setVolume(40.0)
        waitForIdle()
        player.setVolume(0.0)
        waitForIdle()
        onNodeWithContentDescription("Mute").performClick()
        assertEquals(40.0, player.volume.value)
        assertFalse(player.isMuted.value)
    }
}
