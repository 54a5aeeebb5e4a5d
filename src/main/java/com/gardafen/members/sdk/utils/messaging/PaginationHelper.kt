/*
 * Triggers page loads for a scrollable screen: a subclass-supplied scroll listener measures the
 * remaining distance to the content edge, and once the user moves toward that edge within
 * minRequestOffset it calls proceedPaginationPage, shows a loading spinner in itemsContainer and
 * passes the result to onLoadMore. The subclass reports the outcome through onLoadSuccess or
 * onLoadError, and both remove the spinner. isPaginationOver gates further requests until
 * resetPagination clears it. attachScrollListener and dispose register and unregister whatever
 * provideListener returns, so it must return the same instance each time.
 */
package com.gardafen.members.sdk.utils.messaging

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.views.ScreenScrollView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import org.json.JSONObject

/**
 * Pagination helper class for scrollable container pagination.
 * Uses a [scrollView] for detecting when the provided [scrollOrientation] has been reached, and
 * will then call the abstract method [proceedPaginationPage] and leave it to the class extender
 * to proceed and indicate if it was successful.
 */
abstract class PaginationHelper<T>(
    private val scrollView: ScreenScrollView,
    private val minRequestOffset: Int,
    private val scrollOrientation: PaginationOrientation = PaginationOrientation.DEFAULT,
    private val paginationListener: PaginationListener<T>,
    private val itemsContainer: ViewGroup?,
    private val context: Context
) {

    /**
     * Compared with each new distance so that only movement toward the edge can trigger a page.
     */
    private var lastScrollDiff = 0
    /**
     * Checked again after proceedPaginationPage, so a subclass that sets it during that call
     * suppresses the spinner and the onLoadMore callback.
     */
    protected var isPaginationOver = false
    var paginationJSON: JSONObject? = null
    private var paginationLoadingView: ProgressSpinner? = null

    open fun onLoadSuccess(paginationJSON: JSONObject? = null) {
        this.paginationJSON = paginationJSON
        removeLoadingView()
    }

    fun onLoadError() = removeLoadingView()

    fun attachScrollListener() {
        provideListener().let {
            // Removing before adding keeps a single registration when attach is called repeatedly
            // with the same listener instance.
            scrollView.viewTreeObserver.removeOnScrollChangedListener(it)
            scrollView.viewTreeObserver.addOnScrollChangedListener(it)
        }
    }

    fun dispose() {
        scrollView.viewTreeObserver.removeOnScrollChangedListener(provideListener())
    }

    /**
     * Re-enables loading with a fresh pagination state but leaves any visible spinner in place.
     */
    fun resetPagination(json: JSONObject) {
        isPaginationOver = false
        paginationJSON = json
    }

    fun disablePagination() {
        isPaginationOver = true
        removeLoadingView()
    }

    abstract fun provideListener(): ViewTreeObserver.OnScrollChangedListener

    abstract fun proceedPaginationPage(): T

    private fun removeLoadingView() {
        paginationLoadingView?.let {
            itemsContainer?.removeView(it)

            paginationLoadingView = null
        }
    }

    private fun createLoadingSpinner() {
        // Keeps at most one spinner in the container while a page is loading.
        if (paginationLoadingView != null) return

        val size = context.resources.getDimensionPixelSize(R.dimen.gardafen_loading_spinner_size)
        val margin = context.resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)

        val spinner = ProgressSpinner(context).apply {
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setMargins(0, margin, 0, margin)
            }
        }

        itemsContainer?.let {
            val addIndex =
                if (scrollOrientation == PaginationOrientation.DEFAULT) {
                    // Inserts before the container's current last child, for example at index 4
                    // when there are 5 children; with an empty container, -1 makes addView append.
                    it.childCount - 1
                } else {
                    0
                }
            it.addView(spinner, addIndex)
            // The spinner is only tracked when a container exists, so removeLoadingView has
            // nothing to remove otherwise.
            paginationLoadingView = spinner
        }
    }

    inner class ScrollListener : ViewTreeObserver.OnScrollChangedListener {
        override fun onScrollChanged() {
            val child: View = scrollView.getChildAt(scrollView.childCount - 1)

            // calculate difference to child container.
            val scrollDiff = when (scrollOrientation) {
                // Pixels left below the viewport, for example child.bottom 2000, height 800 and
                // scrollY 1000 give 200.
                PaginationOrientation.DEFAULT -> child.bottom - (scrollView.height + scrollView.scrollY)
                // In reverse mode the distance is the offset from the top of the content.
                PaginationOrientation.REVERSE -> scrollView.scrollY
            }

            // only paginate while moving towards the edge and within the request offset.
            val ignorePagination = scrollDiff >= lastScrollDiff || scrollDiff >= minRequestOffset
            // With minRequestOffset 300, moving from 250 to 200 loads a page, while moving from
            // 200 back to 250 is ignored.
            if (!isPaginationOver && !ignorePagination) {
                val result = proceedPaginationPage()
                if (!isPaginationOver) {
                    createLoadingSpinner()
                    paginationListener.onLoadMore(result)
                }
            }

            // Updated on every event, including ignored ones, so the direction test always uses
            // the previous event.
            lastScrollDiff = scrollDiff
        }
    }

    enum class PaginationOrientation {
        DEFAULT,
        REVERSE
    }

    companion object {
        const val PAGINATION_KEY = "pagination"
    }
}
