package com.gardafen.members.sdk.utils.template.pagination

import com.gardafen.members.sdk.controllers.ITemplatedListViewController
import com.gardafen.members.sdk.data.field.template.TemplatedListPagination
import com.gardafen.members.sdk.utils.template.builder.ITemplatedFieldBuilder
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlin.math.min
import kotlin.ranges.IntRange

/**
 * Default implementation for pagination helper
 * @param fieldBuilder - A builder to generate the templated field
 * @param paginationModel - Model which contains information about pagination
 * @param paginationControl - it handles the visible functionality of the pagination button/text
 * @param controller - controller whose templated fields are replaced for each page
 */
internal class TemplatedListPaginationHelper(
    private val fieldBuilder: ITemplatedFieldBuilder,
    private val paginationModel: TemplatedListPagination,
    private val paginationControl: PaginationControl,
    controller: ITemplatedListViewController
) : IPaginationHelper {

    /**
     * A weak reference keeps the helper from holding the controller alive. Once it is cleared,
     * page changes only update the control.
     */
    private val controllerRef = WeakReference(controller)
    /**
     * The size is captured once, so later changes to the builder's data set are not reflected in
     * the page math.
     */
    private val dataSetSize = fieldBuilder.dataSet.size

    override val perPage: Int = paginationModel.perPage

    /**
     * The total pages required to display all the list
     */
    override val pageCount: Int =
        ceil(dataSetSize.toDouble() / perPage).toInt()

    /**
     * The current displaying the page
     */
    override var page: Int = 0
        set(value) {
            // Out-of-range values are clamped. Every assignment rebuilds the page and refreshes
            // the control, even when the value is unchanged.
            field = value.coerceIn(0, (pageCount - 1))
            invalidate()
        }

    init {
        // The whole control is hidden when everything fits on one page.
        paginationControl.setVisibility(pageCount > 1)
        invalidatePaginationControl()
    }

    /**
     * Returns a range for the current page
     */
    override val currentItemsRange: IntRange
        get() {
            // For example, page 2 with 10 per page and 23 items gives 20..22, so the last page can
            // be shorter.
            val from = page * paginationModel.perPage
            val to = min(
                (page + 1) * paginationModel.perPage,
                dataSetSize
            ) - 1
            return from..to
        }

    override fun previousPage(): Boolean {
        return hasPreviousPage()
            .also { canGoBack -> if (canGoBack) --page }
    }

    private fun hasPreviousPage(): Boolean = page > 0

    override fun nextPage(): Boolean {
        return hasNextPage()
            .also { canGoForward -> if (canGoForward) ++page }
    }

    private fun hasNextPage(): Boolean = page < pageCount - 1

    override fun navigateTo(itemIndex: Int) {
        // For example, item 23 at 10 per page maps to page 2. An index past the last page is
        // ignored rather than clamped.
        val pageNumber = itemIndex / perPage
        if (pageNumber in 0..(pageCount - 1))
            page = pageNumber
    }

    private fun invalidate() {
        rebuildPage()
        invalidatePaginationControl()
    }

    private fun rebuildPage() {
        val controller = controllerRef.get() ?: return
        controller.replaceTemplatedFields(fieldBuilder.build(currentItemsRange))
    }

    private fun invalidatePaginationControl() {
        paginationControl.setPageNumber(page + 1)
        paginationControl.setPreviousButtonVisibility(page > 0)
        paginationControl.setNextButtonVisibility(page < (pageCount - 1))
    }
}
