/*
 * Reads os.name once to set platform flags. platformStrategy picks the Windows strategy, and every
 * other OS gets the Mac one.
 */
@file:JvmName("VideoSurfaceStrategyKt")

package com.syvedor.auraplayer.ui

internal val isWindows = System.getProperty("os.name").lowercase().startsWith("win")

internal val isMac = System.getProperty("os.name").lowercase().startsWith("mac")

internal fun platformStrategy(): VideoSurfaceStrategy =
    if (isWindows) WindowsSkiaSurfaceStrategy else MacSkiaSurfaceStrategy
