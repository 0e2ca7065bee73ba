/*
 * Stand-in for the AuraPlayer engine's value types (see AuraPlayer.kt): only what the UI library
 * reads.
 */
package com.mossip.auraplayer.engine

enum class PlayerState { PLAYING, PAUSED }

/** Whether the UI draws over the video or the video is drawn into the UI. */
enum class OverlayMode { OVER_VIDEO, IN_UI }

/** A marked stretch of the media, in seconds, for seek-bar markers. */
data class Segment(val start: Double, val end: Double)

/** A media track; [type] is "sub", "audio" or "video", [height] is for video tracks. */
data class Track(
    val id: Int,
    val type: String,
    val title: String = "",
    val lang: String? = null,
    val height: Int = 0,
)

data class AudioDevice(val name: String, val description: String)
