package com.syvedor.auraplayer.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource

/** Enter PiP, or leave it while [isPiP]. */
@Composable
fun pipIcon(isPiP: Boolean): Painter = painterResource(if (isPiP) "icons/pipout.svg" else "icons/pip.svg")

/**
 * The settings button's icon, loaded from the resources like the others.
 */
@Composable
fun settingsIcon(): Painter = painterResource("icons/settings.svg")

/** Enter fullscreen, or leave it while [isFullscreen]. */
@Composable
fun fullscreenIcon(isFullscreen: Boolean): Painter =
    painterResource(if (isFullscreen) "icons/fullscreen-exit.svg" else "icons/fullscreen.svg")
