package com.syvedor.auraplayer.ui

import androidx.compose.ui.graphics.Color

/** Look of the Windows video surface. */
internal object WindowsPlayerTuning {
    /** The bands around a letterboxed frame: the surfaces' black. */
    val LETTERBOX = Color.Black
}
