package com.gardafen.members.sdk.utils

/**
 * Texts sent with a request to describe what was picked.
 */
object UrlParamsUtils {

    /**
     * The pharmacy as its address card: the store name, the address lines, "City, State Zip" and
     * the phone, one a line; empty parts are left out.
     */
    @JvmStatic
    fun getPharmacyViewText(
        storeName: String,
        addressLine1: String,
        addressLine2: String,
        city: String,
        state: String,
        zipCode: String,
        phone: String,
    ): String {
        val region = listOf(state, zipCode).filter { it.isNotBlank() }.joinToString(" ")
        val place = listOf(city, region).filter { it.isNotBlank() }.joinToString(", ")
        return listOf(storeName, addressLine1, addressLine2, place, phone)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
    }
}
