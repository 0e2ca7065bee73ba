package com.syvedor.auraplayer.ui.menu

/** Páginas internas del popup de ajustes (drilldown). */
sealed interface MenuPage {
    /**
     * Each page is a singleton object, so pages can be compared with == and used in a when
     * expression.
     */
    data object Root      : MenuPage
    data object Subtitles : MenuPage
    data object Speed     : MenuPage
    data object Tracks    : MenuPage
    data object Quality   : MenuPage
    data object AudioDevice:MenuPage
}
