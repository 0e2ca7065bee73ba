package com.syvedor.auraplayer.ui.logo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** A check mark filled with [color]: the selected mark of a menu option. */
fun Check(color: Color): ImageVector =
    ImageVector.Builder("Check", 16.dp, 16.dp, 16f, 16f).path(fill = SolidColor(color)) {
        // Coordinates are in the 16 by 16 viewport. A short arm runs down-left and a long arm
        // up-right, and close joins the outline back to the start.
        moveTo(6f, 13.5f)
        lineTo(1.5f, 9f)
        lineTo(3f, 7.5f)
        lineTo(6f, 10.5f)
        lineTo(13f, 3.5f)
        lineTo(14.5f, 5f)
        close()
    }.build()
