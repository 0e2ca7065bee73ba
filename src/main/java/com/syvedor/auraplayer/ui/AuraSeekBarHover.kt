/*
 * Loops on pointer events without ever returning, setting the caller's hovered state to true on
 * Enter and false on Exit, so it ends only when its coroutine is cancelled.
 */
package com.syvedor.auraplayer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Tracks hover minimally (Enter/Exit only); other pointer events are ignored.
 */
internal suspend fun AwaitPointerEventScope.trackHover(hovered: MutableState<Boolean>) {
  while (true) {
    val e = awaitPointerEvent()
    when (e.type) {
      PointerEventType.Enter -> hovered.value = true
      PointerEventType.Exit -> hovered.value = false
      else -> Unit
    }
  }
}
