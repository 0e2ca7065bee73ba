/*
 * Pairs a window's Skia DirectContext with the device pointer that identifies its video consumer.
 */
package com.syvedor.auraplayer.ui

import org.jetbrains.skia.DirectContext

internal class MacSkikoContext(val gr: DirectContext, val devicePtr: Long)
