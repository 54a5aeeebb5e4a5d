package com.gardafen.members.sdk.utils

/**
 * Logs an error tagged with this object.
 */
fun Any.TDLogE(message: String?) = Logger.TDLogE(this, message)
