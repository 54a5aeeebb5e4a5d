package com.gardafen.members.sdk.utils.enum_

import com.gardafen.members.sdk.utils.StringRepresentable
import kotlin.reflect.KClass

/**
 * Finds the constant of enum [T] by its [StringRepresentable.string].
 */
open class EnumFactory<T>(private val kClass: KClass<T>) where T : Enum<T>, T : StringRepresentable {

    fun fromStringOrNull(string: String?): T? =
        string?.let { s -> kClass.java.enumConstants?.firstOrNull { it.string == s } }

    fun fromStringOrElse(string: String?, default: () -> T): T = fromStringOrNull(string) ?: default()
}
