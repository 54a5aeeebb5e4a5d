package com.gardafen.ui

/** This many dp in pixels. */
fun Int.dpToPx(): Int = NumberUtils.dpToPx(this)

/** This many dp in pixels. */
fun Float.dpToPx(): Float = NumberUtils.dpToPx(this)
