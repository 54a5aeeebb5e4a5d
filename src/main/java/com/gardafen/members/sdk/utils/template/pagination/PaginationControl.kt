package com.gardafen.members.sdk.utils.template.pagination

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.annotation.IntRange
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.template.TemplatedListPagination
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.findFieldByName

/**
 * Controlling the visibility of pagination's button and text
 * @param screen - screen data which contains the fields
 * @param pagination - model which contains information about pagination
 * Initialize the fields(Container, previous button, next button, page number text) by field name
 */
internal class PaginationControl(
    private val screen: Screen,
    private val pagination: TemplatedListPagination
) {
    /**
     * Fields are looked up once, at construction, with shouldExpand = false. A field the screen
     * lacks stays null, and every setter then skips it.
     */
    private val containerField = paginationField { containerName }
    private val prevButtonField = paginationField { prevButtonName }
    private val nextButtonField = paginationField { nextButtonName }
    private val pageTextField = paginationField { pageTextName }

    /**
     * Set the page number for the text label
     * example: if the page number is 1, the text displays "Page 1"
     */
    @SuppressLint("SetTextI18n")
    fun setPageNumber(@IntRange(from = 1) page: Int) {
        // Callers pass a one-based number. The helper passes page + 1.
        val pageText = StringUtils.localizedOrEmpty("Page %s", page)
        (pageTextField?.view as? TextView)?.text = pageText
        // The title is updated as well as the view, so the field model holds the same text even
        // when no view is attached.
        pageTextField?.title = pageText
    }

    /**
     * The lambda chooses which name property of the model is looked up.
     */
    private inline fun paginationField(name: TemplatedListPagination.() -> String): Field? {
        return screen.findFieldByName(name = pagination.name(), ignoreNestedFields = true)
    }

    fun setVisibility(isVisible: Boolean) {
        containerField?.let { setVisibility(containerField, isVisible) }
    }

    fun setPreviousButtonVisibility(isVisible: Boolean) {
        prevButtonField?.let { setVisibility(prevButtonField, isVisible) }
    }

    fun setNextButtonVisibility(isVisible: Boolean) {
        nextButtonField?.let { setVisibility(nextButtonField, isVisible) }
    }

    /**
     * Both the view and the "TDFieldOptionHidden" param are updated, so the model agrees with what
     * is shown. GONE also frees the layout space.
     */
    private fun setVisibility(field: Field, isVisible: Boolean) {
        field.view?.visibility = if (isVisible) View.VISIBLE else View.GONE
        if (isVisible) {
            field.params.remove("TDFieldOptionHidden")
        } else {
            field.params.add("TDFieldOptionHidden")
        }
    }
}
