package com.syvedor.auraplayer.ui

import org.jetbrains.skia.DirectContext

/** Host (Compose/Skiko) Skia context + native device, resolved once per Window. */
internal class WindowSkikoContext(val gr: DirectContext, val devicePtr: Long)
