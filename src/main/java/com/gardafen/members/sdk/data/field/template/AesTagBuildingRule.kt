package com.gardafen.members.sdk.data.field.template

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

/**
 * How a templated tag "$RULE:name" of row i of n expands: CURRENT gives name_i, OTHER every
 * name_k with k != i, ALL every name_k.
 */
enum class AesTagBuildingRule(override val string: String) : StringRepresentable {
    CURRENT_TAG("CURRENT"),
    OTHER_TAGS("OTHER"),
    ALL_TAGS("ALL");

    companion object Factory : EnumFactory<AesTagBuildingRule>(AesTagBuildingRule::class)
}
