/*
 * A single-line text view that works as a dropdown. It shows the chosen option's text and, when
 * opened, lists the options in a PopupWindow measured against the activity's main layout
 * container. Taps, gaining focus in touch mode, an Enter key-up and accessibility actions all go
 * through performClick, which does nothing for locked or view-only fields. showPopupWindow builds
 * a new ListView and adapter, measures every item to size the popup, and places it on whichever
 * side of the field has more room. It also registers a layout listener that closes the popup when
 * a blocking overlay becomes visible. Item clicks go to onItemSelectedListener, while setSelection
 * changes the shown text and position.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.findParentViewGroupWithId
import com.gardafen.members.sdk.utils.accessibilityLabelOrTitle
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty
import com.gardafen.members.sdk.utils.extensions.setCornerRadius
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.ui.dpToPx

/**
 * dropDownItems sets the range that setSelection accepts and feeds every new popup adapter;
 * selectedValueProvider supplies the text shown for a selected position.
 */
class PulseFullWidthSpinner(
        private val mainAct: ActivityBase,
        private val field: Field,
        private val dropDownItems: List<String>,
        private val selectedValueProvider: SpinnerValueProvider = DefaultSpinnerValueProvider(dropDownItems)
) : TDTextView(mainAct, null) {

    /**
     * Only performClick (opened) and performClosedEvent (closed) notify this listener; dismissing
     * the popup does not call onSpinnerClosed.
     */
    interface OnSpinnerEventsListener {
        fun onSpinnerOpened()
        fun onSpinnerClosed()
    }

    /**
     * Only position 0 is changed, and only when its text is empty, so a blank first row is not
     * read out as silence by a screen reader.
     */
    class DropDownAdapter(context: Context, resource: Int, items: List<String>) : ArrayAdapter<String>(context, resource, items) {
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return super.getDropDownView(position, convertView, parent).apply {
                // For empty option in dropdown
                if (position == 0 && this is TextView && TextUtils.isEmpty(text)) {
                    contentDescription = "No option selected".localizedOrEmpty()
                }
            }
        }
    }

    /**
     * Called from popup item clicks with the popup's ListView as parent; setSelection does not
     * call it.
     */
    var onItemSelectedListener: AdapterView.OnItemSelectedListener? = null
    private var onSpinnerEventsListener: OnSpinnerEventsListener? = null
    private var popupWindow: PopupWindow? = null
    /**
     * Starts at 0 and changes only through setSelection, which ignores out-of-range positions.
     */
    var selectedItemPosition = 0
        private set
    /**
     * Replaced each time createListView runs; while it is still null, updateOptions does nothing.
     */
    private var adapter: DropDownAdapter? = null
    /**
     * Set to true once performClick gets past the locked and view-only checks, and back to false
     * only by performClosedEvent.
     */
    private var isOpenInitiated = false

    /**
     * Each value is converted from dp to pixels once, when the companion is first used.
     */
    private companion object {
        private val POPUP_TO_INPUT_FIELD_OFFSET = 4.dpToPx()
        private val POPUP_TO_SCREEN_EDGE_OFFSET = 16.dpToPx()
        private val POPUP_HORIZONTAL_OFFSET = 16.dpToPx()
    }

    init {
        apply {
            isFocusable = true
            isFocusableInTouchMode = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_VERTICAL
            setPadding(12.dpToPx(), 0, 0, 0)
            setTypography(Typography.Input.DEFAULT)
            setTextColor(Color.BLACK)

            setOnKeyListener { _, _, event ->
                when {
                    // Keys other than Enter return false so normal key handling continues; Enter
                    // key-downs return true so nothing else acts on them.
                    event.keyCode != KeyEvent.KEYCODE_ENTER -> false
                    // One press clicks once, on its key-up.
                    event.action != KeyEvent.ACTION_UP -> true
                    else -> {
                        performClick()
                        true
                    }
                }
            }
        }
    }

    /**
     * Locked and view-only fields return before super, so the base view never handles their focus
     * change.
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (field.params.contains("TDFieldOptionLocked")) {
            return
        }
        if (field.params?.contains("TDFieldOptionViewOnly") == true) {
            return
        }
        // In touch mode, focusing the field opens it at once rather than needing a second tap.
        if (gainFocus && isInTouchMode) {
            performClick()
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    override fun performClick(): Boolean {
        if (field.params.contains("TDFieldOptionLocked")) {
            return false
        }
        if (field.params?.contains("TDFieldOptionViewOnly") == true) {
            return false
        }
        // The flag and the opened callback are set before super.performClick, so any click
        // listener already sees hasBeenOpened() as true.
        isOpenInitiated = true
        onSpinnerEventsListener?.onSpinnerOpened()
        mainAct.hideError()
        return super.performClick()
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        /** For detecting selection of dropdown value with TalkBack / for entering dropdown */
        val result = super.performAccessibilityAction(action, arguments)
        // The base action result is taken first and returned unchanged; the cases below only add
        // behaviour on top of it.
        when (action) {
            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> {
                // The hint is posted 100 ms after focus arrives; a titled field names its
                // accessibility label, with an empty string if that label is null.
                mainAct.handler.postDelayed({
                    if (!field.title.isNullOrEmpty()) {
                        val text = field.accessibilityLabelOrTitle ?: ""
                        announceForAccessibility("Double tap to change %s dropdown selection.".localized(text))
                    } else {
                        announceForAccessibility("Double tap to change dropdown selection.".localized())
                    }
                }, 100)
            }
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> {
                // Moves one option per scroll; at the last option setSelection rejects the next
                // index, e.g. with 3 items position 2 stays 2.
                setSelection(selectedItemPosition + 1)
            }
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> {
                setSelection(selectedItemPosition - 1)
            }
        }
        return result
    }

    override fun sendAccessibilityEvent(eventType: Int) {
        // Selection events are dropped here, and every other event type still reaches super.
        if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            // Accessibility events of type TYPE_VIEW_SELECTED are ignored
            return
        }
        super.sendAccessibilityEvent(eventType)
    }

    fun setSpinnerEventsListener(onSpinnerEventsListener: OnSpinnerEventsListener?) {
        this.onSpinnerEventsListener = onSpinnerEventsListener
    }

    fun performClosedEvent() {
        isOpenInitiated = false
        onSpinnerEventsListener?.onSpinnerClosed()
    }

    fun hasBeenOpened(): Boolean = isOpenInitiated

    /**
     * Positions outside dropDownItems leave both the position and the text unchanged, with no
     * error.
     */
    fun setSelection(position: Int){
        if (position in dropDownItems.indices){
            selectedItemPosition = position
            text = selectedValueProvider.provideValueFor(position)
        }
    }

    fun showPopupWindow() {
        val anchorViewRect = Rect()
        val mainContainerRect = Rect()
        (parent as View).getGlobalVisibleRect(anchorViewRect)
        mainAct.mainLayoutContainer.getGlobalVisibleRect(mainContainerRect)

        // The list is built before the height is worked out, because the height comes from
        // measuring its items at the popup width.
        val contentView = createListView()
        val popupWidth = calculatePopupWidth(mainContainerRect, calculateHorizontalPadding = true)
        val popupHeight = calculatePopupHeight(popupWidth, anchorViewRect, mainContainerRect, contentView)

        val anchor = getPopupAnchor()
        val gravity = getPopupGravity()
        val verticalOffset = calculatePopupVerticalOffset(anchorViewRect, mainContainerRect, popupHeight)
        popupWindow = createPopupWindow(contentView, popupWidth, popupHeight)
        // With TOP gravity and x offset 0, the popup is centred across the anchor's window, and
        // verticalOffset is the global y of its top edge.
        popupWindow?.showAtLocation(anchor, gravity, 0, verticalOffset)

        // This runs after popupWindow is assigned, because the dismiss listener is attached to
        // that new popup.
        addViewTreeObserverForAutoDismiss()
    }

    /**
     * Only the adapter from the last popup is changed; the dropDownItems property stays the same,
     * so the next popup and setSelection still use the constructor list.
     */
    fun updateOptions(dropDownItems: List<String>) {
        with(adapter) {
            this?.clear()
            this?.addAll(dropDownItems)
        }
    }

    private fun createPopupWindow(contentView: ListView, popupWidth: Int, popupHeight: Int): PopupWindow {
        // Closing any earlier popup first ensures only one is open at a time.
        popupWindow?.dismiss() // close the previous instance, if any

        return PopupWindow(popupWidth, popupHeight).apply {
            // A focusable popup takes input focus while it is showing.
            isFocusable = true
            elevation = 24f
            setBackgroundDrawable(AppCompatResources.getDrawable(context, R.drawable.gardafen_drop_down_background))
            // After each item click the listener is notified and then the popup is dismissed,
            // which also runs the dismiss listener added in addViewTreeObserverForAutoDismiss.
            contentView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                onItemSelectedListener?.onItemSelected(parent, view, position, id)
                dismiss()
            }
            setContentView(contentView)
        }
    }

    private fun createListView(): ListView {
        return ListView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

            setBackgroundColor(Color.WHITE)
            setCornerRadius(8f.dpToPx())

            // The adapter is also stored in the field so updateOptions can reach it later.
            adapter = DropDownAdapter(mainAct, R.layout.gardafen_spinner_dropdown_item_2021, dropDownItems).also {
                this@PulseFullWidthSpinner.adapter = it
            }
            divider = AppCompatResources.getDrawable(context, R.drawable.gardafen_divider_with_paddings)
            dividerHeight = 1.dpToPx()
            choiceMode = ListView.CHOICE_MODE_SINGLE
        }
    }

    private fun calculatePopupWidth(mainContainerRectToCalculateAgainst: Rect, calculateHorizontalPadding: Boolean): Int {
        // The left offset is used on both sides, so the popup has equal margins. For example, a
        // 1080 px container and a 48 px offset give 1080 - 96 = 984 px.
        var horizontalOffset = if (calculateHorizontalPadding) calculateLeftOffset(this) ?: POPUP_HORIZONTAL_OFFSET else POPUP_HORIZONTAL_OFFSET
        return mainContainerRectToCalculateAgainst.width() - horizontalOffset - horizontalOffset
    }

    /**
     * Adds up left positions while walking up the ancestors. The walk stops adding at a parent
     * whose own parent is not a ViewGroup or is an unlisted type, because that call returns null
     * and counts as 0.
     */
    private fun calculateLeftOffset(view: View): Int? {
        val parentViewGroup = view.parent as? ViewGroup
                ?: return null

        return when (parentViewGroup) {
            is LinearLayout -> {
                val targetViewInLayout = if (parentViewGroup.orientation == LinearLayout.HORIZONTAL) {
                    // In a horizontal row the first child's left is used, so the popup lines up
                    // with the start of the row instead of with this field.
                    parentViewGroup.getChildAt(0) // assume reference view is the first element
                } else {
                    view
                }
                targetViewInLayout.left + (calculateLeftOffset(parentViewGroup) ?: 0)
            }
            is FormCellWithCheckMultiple -> {
                view.left + (calculateLeftOffset(parentViewGroup) ?: 0)
            }
            is FrameLayout,
            is RelativeLayout,
            is ConstraintLayout -> {
                // minOf always has at least one child to compare, because view is itself a child
                // of this group.
                val minLeftOffsetOfChildren = parentViewGroup.children.minOf { it.left }
                minLeftOffsetOfChildren + (calculateLeftOffset(parentViewGroup) ?: 0)
            }
            else -> null
        }
    }

    private fun calculatePopupHeight(popupWidth: Int, viewRect: Rect, screenRect: Rect, contentView: ListView): Int {
        val requiredHeight = calculateRequiredHeight(contentView, popupWidth)

        // Calculate the maximum available vertical space above and below the input field
        val availableHeightAbove = viewRect.top - screenRect.top
        val availableHeightBelow = screenRect.bottom - viewRect.bottom
        val verticalOffsetFromEdge = POPUP_TO_SCREEN_EDGE_OFFSET + POPUP_TO_INPUT_FIELD_OFFSET
        // The required height is capped by the larger free side minus both gaps. For example, with
        // 300 px free above, 200 px below and 40 px of gaps, a 900 px list is capped at 260 px.
        return requiredHeight.coerceAtMost(maxOf(availableHeightAbove, availableHeightBelow) - verticalOffsetFromEdge)
    }

    private fun calculateRequiredHeight(listView: ListView, width: Int): Int {
        val adapter: ListAdapter = listView.adapter
        val childWidth = width - listView.paddingStart - listView.paddingEnd
        var totalHeight = 0
        // Measure each list item's height and accumulate for the number of items.
        for (i in 0 until adapter.count) {
            // Each item is built with no recycled view and measured at the exact popup width with
            // no height limit, so wrapped text counts towards the total.
            val listItem = adapter.getView(i, null, listView)
            listItem.measure(
                    MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            totalHeight += listItem.measuredHeight
        }

        // Account for dividers' height
        totalHeight += listView.dividerHeight * (adapter.count - 1)

        // Account for the paddings
        totalHeight += listView.paddingTop + listView.paddingBottom
        return totalHeight
    }

    private fun calculatePopupVerticalOffset(viewRect: Rect, screenRect: Rect, popupHeight: Int): Int {
        val availableHeightAbove = viewRect.top - screenRect.top
        val availableHeightBelow = screenRect.bottom - viewRect.bottom
        // The popup goes above only when there is strictly more room above; a tie puts it below.
        // For example, a field at top 1500 on a 2000 px screen has 1500 px above, so the popup top
        // is 1500 - popupHeight - the 4 dp gap.
        return if (availableHeightAbove > availableHeightBelow) {
            viewRect.top - popupHeight - POPUP_TO_INPUT_FIELD_OFFSET
        } else {
            viewRect.bottom + POPUP_TO_INPUT_FIELD_OFFSET
        }
    }

    private fun getPopupAnchor(): View {
        // If mainLayoutContainer is null, the popup is anchored to this view instead.
        return mainAct.mainLayoutContainer ?: this
    }

    private fun getPopupGravity(): Int {
        return Gravity.TOP or Gravity.CENTER_HORIZONTAL
    }

    fun forceCloseDropdown() {
        popupWindow?.dismiss()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dismissing on detach keeps the popup from outliving this view's window.
        popupWindow?.dismiss()
    }

    private fun addViewTreeObserverForAutoDismiss() {
        viewTreeObserver?.also { observer ->
            val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                if (isOverlaid()) {
                    popupWindow?.dismiss()
                }
            }
            val onDismissListener = PopupWindow.OnDismissListener {
                // Removing the listener on dismiss keeps listeners from piling up when the popup
                // is opened again; the observer is the one captured at registration.
                observer.removeOnGlobalLayoutListener(globalLayoutListener)
            }

            observer.addOnGlobalLayoutListener(globalLayoutListener)
            popupWindow?.setOnDismissListener(onDismissListener)
        }
    }

    private fun isOverlaid(): Boolean {
        // If this view has no ancestor with the activity root id, the result is false; otherwise
        // any one of the five overlay views being visible is enough.
        return this.findParentViewGroupWithId(R.id.gardafen_activity_root)?.let { rootView ->
            val dialogView = rootView.findViewById<View>(R.id.dialog_parent)
            val authLoadingOverlayView = rootView.findViewById<View>(R.id.gardafen_auth_overlay)
            val blockingScreenView = rootView.findViewById<View>(R.id.gardafen_blocking_screen_placeholder)
            val errorView = rootView.findViewById<View>(R.id.gardafen_error_view)
            val alertView = rootView.findViewById<View>(R.id.alert_view)
            dialogView.visibility == VISIBLE
                    || authLoadingOverlayView.visibility == VISIBLE
                    || blockingScreenView.visibility == VISIBLE
                    || errorView.visibility == VISIBLE
                    || alertView.visibility == VISIBLE
        } ?: false
    }
}
