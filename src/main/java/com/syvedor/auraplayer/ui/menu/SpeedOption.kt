package com.syvedor.auraplayer.ui.menu

/**
 * Opciones de velocidad del panel.
 * - caption: texto secundario opcional.
 * - premium: marca la opción como premium.
 */
data class SpeedOption(
    val value: Double,
    val label: String,
    val caption: String? = null,
    val premium: Boolean = false,
)
