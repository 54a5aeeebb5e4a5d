package com.gardafen.members.sdk.utils.template.pagination

/**
 * Pages of a templated list: [perPage] rows a page, the page shown (0-based) and the moves
 * between pages.
 */
interface IPaginationHelper {

    val perPage: Int

    val pageCount: Int

    /** The page shown, 0-based; setting it shows that page. */
    var page: Int

    /** The indexes of the items on the page shown. */
    val currentItemsRange: IntRange

    /** Shows the page before; false when this is the first. */
    fun previousPage(): Boolean

    /** Shows the page after; false when this is the last. */
    fun nextPage(): Boolean

    /** Shows the page that holds the item at [itemIndex]. */
    fun navigateTo(itemIndex: Int)
}
