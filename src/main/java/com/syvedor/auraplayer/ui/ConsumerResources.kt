package com.syvedor.auraplayer.ui

import com.mossip.auraplayer.engine.AuraPlayer
import com.mossip.auraplayer.engine.Model2
import org.jetbrains.skia.BackendRenderTarget
import org.jetbrains.skia.Surface

/**
 * Per-player consumer resources: three slots of render targets, surfaces and
 * native resource handles.
 *
 * Construction only allocates the empty slot arrays.
 */
class ConsumerResources(
  val player: AuraPlayer,
  /** The Skiko device handle the consumer resources belong to. */
  val skikoDevice: Long,
) {
  /**
   * Index i in rt, surface and d3d12Res describes the same slot.
   */
  val rt: Array<BackendRenderTarget?> = arrayOfNulls(3)
  val surface: Array<Surface?> = arrayOfNulls(3)
  val d3d12Res: LongArray = LongArray(3)
  @Volatile var wiredW: Int = 0
  @Volatile var wiredH: Int = 0

  /** Closes all slots on the draw thread; tolerant of partially filled slots. */
  fun closeOnDrawThread() {
    for (i in 0 until 3) {
      // Each slot's surface is closed before its render target.
      surface[i]?.close()
      surface[i] = null
      rt[i]?.close()
      rt[i] = null
      // Zero marks an empty handle, so partially filled slots are skipped, and released slots
      // reset to zero.
      if (d3d12Res[i] != 0L) {
        Model2.releaseNative(d3d12Res[i])
        d3d12Res[i] = 0L
      }
    }
    wiredW = 0
    wiredH = 0
    // Called once after all slots are freed.
    Model2.notifyDetached(player.nativeCtx)
  }
}
