/*
 * Data class holding a hole index, an optional pixel rectangle and a fullscreen flag.
 */
package com.syvedor.auraplayer.ui

import java.awt.Rectangle

internal data class SurfaceGeom(val holeIndex: Int, val rectPx: Rectangle?, val fullscreen: Boolean)
