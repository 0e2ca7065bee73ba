/*
 * Stand-in for the AuraPlayer media engine, which is native and cannot be had here. It decodes and
 * plays nothing: it keeps the player's state in flows, so the UI library's own code runs on it.
 * Only the members that the library calls are here.
 */
package com.mossip.auraplayer.engine

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow

class AuraPlayer(
    duration: Double = 0.0,
    tracks: List<Track> = emptyList(),
    private val devices: List<AudioDevice> = emptyList(),
    videoSize: Pair<Int, Int>? = null,
) {
    val playerState = MutableStateFlow(PlayerState.PAUSED)
    val currentTime = MutableStateFlow(0.0)
    val duration = MutableStateFlow(duration)
    /** 0..100. */
    val volume = MutableStateFlow(100.0)
    val isMuted = MutableStateFlow(false)
    val speed = MutableStateFlow(1.0)
    val tracks = MutableStateFlow(tracks)
    /** The selected track of each type. */
    val currentTrack = MutableStateFlow<List<Track>>(emptyList())
    /** The decoded frame size; the engine's decoder sets it. */
    val videoSize = MutableStateFlow(videoSize)
    val overlayMode = MutableStateFlow(OverlayMode.OVER_VIDEO)

    /** The native context handle: distinct and nonzero per player. */
    val nativeCtx: Long = nextCtx.incrementAndGet()

    /** The UI host this player renders in; typed loosely so the engine needs no UI import. */
    var host: Any? = null

    var fullscreen = false
        private set
    var renderApiReady = false
        private set
    var released = false
        private set
    var audioDevice: AudioDevice? = null
        private set

    @JvmName("bindHost") // the property setter already has the JVM name setHost
    fun setHost(h: Any?) {
        host = h
    }

    fun setPause(pause: Boolean) {
        playerState.value = if (pause) PlayerState.PAUSED else PlayerState.PLAYING
    }

    fun seek(seconds: Double) {
        currentTime.value = seconds.coerceIn(0.0, duration.value)
    }

    fun setVolume(v: Double) {
        volume.value = v
    }

    fun setMute(mute: Boolean) {
        isMuted.value = mute
    }

    fun setSpeed(s: Double) {
        speed.value = s
    }

    /** [kind] is "sid" (subtitles), "aid" (audio) or "video"; [id] "no" selects none. */
    fun setTrack(kind: String, id: String) = setTrack(kind, id.toIntOrNull() ?: -1)

    /** An [id] of -1 selects none of that kind. */
    fun setTrack(kind: String, id: Int) {
        val type = when (kind) {
            "sid" -> "sub"
            "aid" -> "audio"
            else -> kind
        }
        val chosen = tracks.value.firstOrNull { it.type == type && it.id == id }
        currentTrack.value = currentTrack.value.filter { it.type != type } + listOfNotNull(chosen)
    }

    fun audioDevices(): List<AudioDevice> = devices

    fun setAudioDevice(d: AudioDevice) {
        audioDevice = d
    }

    fun enterFullscreen() {
        fullscreen = true
    }

    fun exitFullscreen() {
        fullscreen = false
    }

    fun initializeRenderApi() {
        renderApiReady = true
    }

    fun release() {
        released = true
        playerState.value = PlayerState.PAUSED
    }

    private companion object {
        val nextCtx = AtomicLong(0)
    }
}
