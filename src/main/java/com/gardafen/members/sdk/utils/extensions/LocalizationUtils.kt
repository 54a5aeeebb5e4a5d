package com.gardafen.members.sdk.utils.extensions

/** [text] localized (see [StringUtils.localizedOrEmpty]). */
fun localizedOrEmpty(text: String?, vararg args: Any?): String = StringUtils.localizedOrEmpty(text, *args)
