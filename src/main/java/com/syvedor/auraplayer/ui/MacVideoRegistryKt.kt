/*
 * Default producer size, and a clamp bounding video dimensions to 160 through 3840 pixels.
 */
@file:JvmName("MacVideoRegistryKt")

package com.syvedor.auraplayer.ui

internal const val DEFAULT_W = 1280
internal const val DEFAULT_H = 720
private const val MIN_DIM = 160
private const val MAX_DIM = 3840

internal fun clampDimMac(v: Int): Int = v.coerceIn(MIN_DIM, MAX_DIM)
