/*
 * Shows a popover beside an anchor composable, opened by a click toggle or, when hoverEnabled is
 * set, by hovering. On each layout pass the anchor records its size and its offset inside a
 * reference area, which is the caller's coordinates if given, else the window root. The popover's
 * layout reads that state to center itself on the anchor, clamp inside the edge padding, and sit
 * above the anchor if there is room, else below. One visibility MutableState reaches content as a
 * Boolean and reaches popup and onChange as the state itself, so they can close it.
 */
package com.syvedor.auraplayer.ui.global

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun PopoverAnchored(
    modifier: Modifier = Modifier,
    hoverEnabled: Boolean = false,
    gap: Int = 10,
    onChange: (MutableState<Boolean>) -> Unit = {},
    boundsAnchor: (() -> LayoutCoordinates?)? = null,
    edgePadding: Dp = 12.dp,
    popup: @Composable (MutableState<Boolean>) -> Unit,
    content: @Composable (Boolean) -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val popupInteractionSource = remember { MutableInteractionSource() }
    // Passed by reference, not by value, so popup and onChange can write false to it and dismiss
    // the popover.
    val isTooltipVisible = remember { mutableStateOf(false) }
    var popoverHeight by remember { mutableStateOf(0) }
    var anchorSize by remember { mutableStateOf(IntSize.Zero) }
    // Written in onGloballyPositioned and read in the placement block; because these are state, a
    // new anchor position triggers another placement.
    var anchorInRoot by remember { mutableStateOf(IntOffset.Zero) }
    var rootSize by remember { mutableStateOf(IntSize.Zero) }

    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPopoverHovered by popupInteractionSource.collectIsHoveredAsState()

    var tooltipWidth by remember { mutableStateOf(0) }

    // Restarts whenever either hover flag changes, so if the pointer reaches the popover within
    // the 150 ms delay the pending hide is cancelled.
    LaunchedEffect(isHovered, isPopoverHovered) {
        if (hoverEnabled) {
            if (!isHovered && !isPopoverHovered) {
                delay(150)
                isTooltipVisible.value = false
            } else {
                isTooltipVisible.value = true
            }
        }
    }

    // Also fires once on first composition, with the flag false.
    LaunchedEffect(isTooltipVisible.value) {
        onChange(isTooltipVisible)
    }

    Box() {
        Box(
            modifier = Modifier
                .onGloballyPositioned { coordinates ->
                    anchorSize = coordinates.size
                    val bounds = boundsAnchor?.invoke()
                    if (bounds != null) {
                        // Converts the anchor's top-left into the reference area's coordinates;
                        // toInt truncates any fractional pixel.
                        val pos = bounds.localPositionOf(coordinates, Offset.Zero)
                        anchorInRoot = IntOffset(pos.x.toInt(), pos.y.toInt())
                        rootSize = bounds.size
                    } else {
                        val root = coordinates.boundsInRoot()
                        anchorInRoot = IntOffset(root.left.toInt(), root.top.toInt())
                        rootSize = coordinates.findRootCoordinates().size
                    }
                }
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        if (!hoverEnabled) isTooltipVisible.value = !isTooltipVisible.value
                    }
                )
                .hoverable(interactionSource)
        ) {
            content(isTooltipVisible.value)
        }
        Box(
            modifier = Modifier.layout { measurable, _ ->
                val placeable = measurable.measure(Constraints())
                // A zero-size box takes no room in the outer Box, so the popover overlays the
                // anchor's area without pushing it; both boxes start at the parent origin, so
                // anchor-relative offsets apply directly.
                layout(0, 0) {
                    // Center horizontally on the anchor, clamped to the edges;
                    // place above the anchor if there is room, otherwise below.
                    val edgePx = edgePadding.roundToPx()
                    val centeredX = anchorInRoot.x + (anchorSize.width - placeable.width) / 2
                    // Example: root 400 wide, popover 120, edge 12 gives maxX 268; an anchor at x
                    // 350, width 40 centers at 310, clamped to 268. A popover too wide to fit
                    // makes maxX equal edgePx, pinning it left.
                    val maxX = (rootSize.width - placeable.width - edgePx).coerceAtLeast(edgePx)
                    val xInRoot = centeredX.coerceIn(edgePx.coerceAtMost(maxX), maxX)
                    val xInParent = xInRoot - anchorInRoot.x

                    // Gap is raw pixels. Anchor y 50, popover height 80, gap 10: 50 < 90, so it
                    // goes below at anchor height plus 10.
                    val yInParent = if (anchorInRoot.y >= (placeable.height + gap)) {
                        -(placeable.height + gap)
                    } else {
                        anchorSize.height + gap
                    }
                    placeable.place(xInParent, yInParent)
                }
            }
        ) {
            AnimatedVisibility(
                visible = isTooltipVisible.value,
                enter = fadeIn() + scaleIn(initialScale = 0.95f),
                exit = fadeOut() + scaleOut(targetScale = 0.95f)
            ) {
                // The caller's modifier styles this popover box, not the anchor.
                Box(
                    modifier = modifier.hoverable(popupInteractionSource)
                ) {
                    popup(isTooltipVisible)
                }
            }
        }
    }
}
