/*
 * Pixel dimension limits, a clamp helper, and a DXGI pixel-format constant.
 */
@file:JvmName("WindowVideoRegistryKt")

package com.syvedor.auraplayer.ui

private const val MIN_DIM = 160

private const val MAX_DIM = 3840

/**
 * For example, 100 becomes 160 and 5000 becomes 3840.
 */
internal fun clampDim(v: Int): Int = v.coerceIn(MIN_DIM, MAX_DIM)

// Win32 DXGI_FORMAT_B8G8R8A8_UNORM (87).
internal const val DXGI_FORMAT_B8G8R8A8_UNORM = 87
