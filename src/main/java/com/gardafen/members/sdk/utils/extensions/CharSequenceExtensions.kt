package com.gardafen.members.sdk.utils.extensions

/** The text, or "" for null. */
fun CharSequence?.toStringOrEmpty(): String = this?.toString() ?: ""
