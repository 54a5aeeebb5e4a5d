package com.gardafen.members.sdk.utils.messaging

/**
 * Asked by a [PaginationHelper] for the next page, with the values that page is requested by.
 */
interface PaginationListener<T> {
    fun onLoadMore(paginationData: T?)
}
