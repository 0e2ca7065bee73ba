package com.syvedor.auraplayer.ui

import com.mossip.auraplayer.engine.AuraPlayer
import org.jetbrains.skia.BackendRenderTarget
import org.jetbrains.skia.Surface

/**
 * Consumer-side GPU handles, one entry per frame slot: BackendRenderTarget + Surface + the
 * Metal texture handle they were wrapped for. Nothing here is locked.
 */
class MacConsumerResources(
    val player: AuraPlayer,
    /** Skiko's native device handle. */
    val skikoDevice: Long,
) {
    /**
     * Three frame slots; all three arrays are indexed by the same slot number.
     */
    val rt = arrayOfNulls<BackendRenderTarget>(3)
    val surface = arrayOfNulls<Surface>(3)
    val mtlTex = LongArray(3)

    /** Dims the rt/surface were wrapped for. */
    @Volatile var wiredW = 0

    @Volatile var wiredH = 0

    /** Closes every GPU handle; called on the draw thread. */
    fun closeOnDrawThread() {
        // Surface is closed before its render target, since the surface was wrapped over that
        // target.
        for (slot in 0 until 3) {
            surface[slot]?.close()
            surface[slot] = null
            rt[slot]?.close()
            rt[slot] = null
            // Zero marks the slot as unwired, so a later pass knows it must wrap a texture again.
            mtlTex[slot] = 0L
        }
        // Zero dims force a rewire at the next size check.
        wiredW = 0
        wiredH = 0
    }
}
