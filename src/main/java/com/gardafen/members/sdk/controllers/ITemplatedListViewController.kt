package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.data.Field

/**
 * A controller that shows rows built from a templated list: the data set key and the templated
 * field key it uses, and the place the built rows go.
 */
interface ITemplatedListViewController {
    val dataKey: String
    val fieldKey: String

    fun replaceTemplatedFields(fields: List<Field>)
}
