/*
 * Keeps the player, Skia surface, render target and direct context, plus raw native handles, in
 * one global mutable object; every field starts null, 0L or false until assigned.
 */
package com.syvedor.auraplayer.ui.modal2

import com.mossip.auraplayer.engine.AuraPlayer
import org.jetbrains.skia.BackendRenderTarget
import org.jetbrains.skia.DirectContext
import org.jetbrains.skia.Surface

/** Estado compartido de los recursos de render y del reproductor. */
object Model2Holder {
    @JvmStatic var player:  AuraPlayer?        = null
    @JvmStatic var surface: Surface?           = null
    @JvmStatic var rt:      BackendRenderTarget? = null
    @JvmStatic var ctx:     DirectContext?     = null

    /**
     * Native handles are held as plain Long values, so 0L is the only unset marker.
     */
    @JvmStatic var d3d12Res: Long    = 0L
    @JvmStatic var realDev:  Long    = 0L
    @JvmStatic var queue:    Long    = 0L
    @JvmStatic var ready:    Boolean = false
}
