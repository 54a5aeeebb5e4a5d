/*
 * Turns a form screen into a search screen: the first field carrying the search option gets a text
 * watcher, an action listener and a deactivation listener, and a results list is appended to the
 * screen's item container. Typing, or the field's action, shows the list and calls reloadData,
 * which subclasses override to refill filteredArray, while getTextForIndex supplies each row's
 * label. While the list is shown, a layout listener on the root scroll view hides the views below
 * the field, scrolls the field to the top and sizes the list to the space left. Picking a row
 * writes its text into the field, keeps that row's JSON as selectionParams for the next request
 * and animates the list away.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.AccessibleListView;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchViewController extends BaseViewController {

    // region Data

    protected ArrayList<JSONObject> filteredArray = new ArrayList<>();

    // endregion

    // region Protected Global Variables

    protected JSONObject selectionParams;
    /**
     * The field whose text drives the search; it stays null when the screen has no field with the
     * search option, and showResultsView replaces it with whichever field opened the list.
     */
    protected FormTextFieldContainer searchField;
    /**
     * Only afterTextChanged does work: it shows the list if hidden, drops any earlier pick and
     * reloads with the new text.
     */
    protected TextWatcher searchFieldWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (!isResultViewShown()) {
                showResultsView(searchField);
            }
            // Typing after a pick means the picked row no longer matches the text, so its params
            // are cleared before addParamsToUrlRequest can send them.
            selectionParams = null;
            reloadData(s.toString());

        }
    };

    // endregion

    // region Private Global Variables

    public ArrayAdapter searchResultsAdapter;
    /**
     * Column holding the screen's field views; the results list is appended here, and hiding,
     * showing and scroll math all work by child index within it.
     */
    private LinearLayout screenItemsContainer;
    private ListView resultsListView;
    /**
     * Last root scroll view height and scroll position seen by svLayoutChangeListener; equal
     * values on a later pass make it return early, and hideResultsView zeroes the height so the
     * next show runs the full work.
     */
    private int svListenerMonitoredHeight;
    private int monitoredScrollPosition;
    /**
     * True while the hide animation runs; showResultsView and hideResultsView return early
     * meanwhile, so no second hide animation starts.
     */
    private boolean resultsViewAnimating;

    // endregion

    private View.OnLayoutChangeListener svLayoutChangeListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Passes where neither the scroll view height nor its scroll position changed are
                // skipped, so repeated layout passes do not redo the hiding, scrolling and
                // resizing below.
                if (svListenerMonitoredHeight == v.getHeight()
                        && monitoredScrollPosition == rootScrollView.getScrollY()) {
                    return;
                }

                svListenerMonitoredHeight = v.getHeight();
                monitoredScrollPosition = rootScrollView.getScrollY();

                // hide the views below the search field, except the results list
                for (int i = screenItemsContainer.indexOfChild(searchField) + 1;
                        i < screenItemsContainer.getChildCount(); i++) {

                    View childOfSearch = screenItemsContainer.getChildAt(i);
                    if (childOfSearch instanceof AccessibleListView) {
                        continue;
                    }
                    childOfSearch.setVisibility(View.GONE);
                }

                // Posted, so the scroll amount and list height are computed on a later message,
                // after the visibility changes above have been applied.
                mainAct.getHandler().post(() -> {
                    rootScrollView.scrollTo(0, calcScrollAmount());

                    // fill the rest of the space at the bottom of the screen
                    LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) resultsListView.getLayoutParams();

                    // adjust the height of the results list view
                    params.height = getResultsViewHeight();
                    resultsListView.setLayoutParams(params);
                });

                // Scrolling stays off while the list fills the screen; hideResultsView turns it
                // back on.
                rootScrollView.disableScroll();
                // The list is created fully transparent and becomes opaque only here, once the
                // listener has run.
                resultsListView.setAlpha(1);
            };

    @Override
    public void setupScreenWithData(Screen screen) {

        super.setupScreenWithData(screen);
        // The adapter shares filteredArray, so what a subclass puts into that list in reloadData
        // is what the list shows; row labels come from getTextForIndex, not from the JSON.
        searchResultsAdapter = new SearchResultsAdapter(mainAct, R.layout.gardafen_row_search_results,
                filteredArray);

        // Only the first field whose params contain the search option and whose view is a text
        // field container becomes the search field.
        for (Field field : screen.fields) {
            if (field.params.contains("TDFieldOptionSearch")
                    && field.view instanceof FormTextFieldContainer) {

                searchField = (FormTextFieldContainer) field.view;
                break;
            }
        }

        // verify that a search field was set in the search view controller
        if (searchField == null) {
            // Without a search field neither the container reference nor the results list is set
            // up.
            return;
        }

        screenItemsContainer = rootScrollView.findViewById(R.id.gardafen_screen_items_container);
        addSearchFunctionality(searchField);
        setResultsListView();
    }

    private void setResultsListView() {

        resultsListView = new AccessibleListView(mainAct);
        // Height starts at 0; the layout listener later sets it to the space below the search
        // field.
        LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);

        int horizMarg = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
        // A negative top margin equal to the text field's vertical margin pulls the list up by
        // that amount toward the search field.
        listViewParams.topMargin = -mainAct.pixDimen(R.dimen.gardafen_form_text_field_vertical_margin);
        listViewParams.leftMargin = horizMarg;
        listViewParams.rightMargin = horizMarg;

        resultsListView.setLayoutParams(listViewParams);
        resultsListView.setAlpha(0);
        // A hardware layer keeps the repeated alpha changes of the fade animation cheap to draw.
        resultsListView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        resultsListView.setDividerHeight(0);
        // Starts hidden; isResultViewShown reads this visibility to decide whether typing must
        // open the list.
        resultsListView.setVisibility(View.GONE);
        resultsListView.setBackgroundColor(Color.WHITE);

        screenItemsContainer.addView(resultsListView);
        resultsListView.setAdapter(searchResultsAdapter);

        // Returning true for both key-down and key-up of space or enter consumes them, so the
        // list's own handling of those keys does not run; the row is picked only on key-up.
        resultsListView.setOnKeyListener((v, keyCode, event) -> {
            // select the highlighted row when space or enter is released
            if (event.hasNoModifiers()
                    && (keyCode == KeyEvent.KEYCODE_SPACE
                    || keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Misc.hideSoftKeyboard(mainAct);
                    // With no row selected there is nothing to pick.
                    if (resultsListView.getSelectedItemPosition() != ListView.INVALID_POSITION)
                        onRowSelected(resultsListView.getSelectedItemPosition());
                }
                return true;
            }
            return false;
        });
    }

    private void addSearchFunctionality(FormTextFieldContainer searchField) {

        // add the editText change listener to filter the results based on the search
        if (searchField.getEditText() != null) {
            // Guarded because the container may have no edit text; then typing does nothing and
            // only the action listener can open the list.
            searchField.getEditText().addTextChangedListener(searchFieldWatcher);
        }

        setEditTextActionListener(searchField);

        // Deactivating the field closes the list through onKeyboardHidden.
        searchField.setOnDeactivatedListener(this::onKeyboardHidden);
    }

    @Override
    public void onKeyboardHidden() {
        // Removed here as well as in hideResultsView, because that method returns early while its
        // animation runs.
        rootScrollView.removeOnLayoutChangeListener(svLayoutChangeListener);
        hideResultsView();
    }

    /**
     * Sets the text with searchFieldWatcher detached, so a programmatic value neither reopens the
     * list nor clears selectionParams.
     */
    protected void setSearchFieldTextValue(SpannableStringBuilder text) {
        if (searchField != null && searchField.getEditText() != null) {
            searchField.getEditText().removeTextChangedListener(searchFieldWatcher);
            searchField.setDecoratedText(text);
            searchField.getEditText().addTextChangedListener(searchFieldWatcher);
        }
    }

    /**
     * Plain-text form of the same detach-set-reattach step; onRowSelected relies on it to write
     * the picked row's label without reopening the list.
     */
    protected void setSearchFieldTextValue(String text) {
        if (searchField != null && searchField.getEditText() != null) {
            searchField.getEditText().removeTextChangedListener(searchFieldWatcher);
            searchField.setTextValue(text);
            searchField.getEditText().addTextChangedListener(searchFieldWatcher);
        }
    }

    /**
     * Adds the parameters of the selected option, if any, to the request after those added by
     * the superclass.
     *
     * @param request the {@link URLRequest} to operate on
     */
    @Override
    public void addParamsToUrlRequest(URLRequest request) {

        super.addParamsToUrlRequest(request);

        // append the selected option parameters if there are any
        if (selectionParams != null) {
            // selectionParams is the JSON object of the last picked row, and any typing clears it
            // again.
            request.populateParams(selectionParams);
        }
    }

    /**
     * Reloads the results for the given search text. This base version only stops monitoring
     * the layout of the root scroll view.
     *
     * @param searchingText the current text of the search field
     */
    public void reloadData(String searchingText) {
        // Every reload detaches the layout listener; only the posted task in showResultsView
        // attaches it again.
        rootScrollView.removeOnLayoutChangeListener(svLayoutChangeListener);
    }

    /**
     * Calculates the space between the bottom of the search field and the bottom of the root view.
     *
     * @return the height of the area allocated for the results view
     */
    private int getResultsViewHeight() {

        int[] offset = new int[2];
        searchField.getLocationOnScreen(offset);

        // Screen Y of the field's bottom edge: a field at y 300 that is 120 tall gives 420.
        int bottomOfSearchView = offset[1] + searchField.getHeight();
        rootView.getLocationOnScreen(offset);

        // Root view bottom minus field bottom: a root at y 0 and 1920 tall gives 1920 - 420 = 1500
        // pixels for the list.
        return offset[1] + rootView.getHeight() - bottomOfSearchView;
    }

    /**
     * Walks from the search field up to the first child, adding the field's own top margin plus
     * each earlier child's measured height and both margins, skipping the results list and
     * children without margin params. Example: two children of 100 and 200 with margins of 10
     * each, and a field top margin of 10, give 10 + 120 + 220 = 350.
     */
    private int calcScrollAmount() {

        int i = screenItemsContainer.indexOfChild(searchField);
        // Returns 0 when the field is not a child of the container.
        if (i == -1) {
            return 0;
        }

        int scrollAmount = 0;
        while (i >= 0) {
            View v = screenItemsContainer.getChildAt(i);

            if (v == null || !(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                    || v instanceof AccessibleListView) {
                i--;
                continue;
            }

            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            // The field contributes only its top margin, so the scroll stops with the field's top
            // edge at the top of the view.
            scrollAmount += i == screenItemsContainer.indexOfChild(searchField)
                    ? params.topMargin
                    : v.getMeasuredHeight()
                    + params.bottomMargin
                    + params.topMargin;

            i--;
        }

        return scrollAmount;
    }

    protected void hideResultsView() {

        // Reset before the early return, so the next show passes the layout listener's unchanged
        // check even when this call hides nothing.
        svListenerMonitoredHeight = 0;
        if (resultsViewAnimating) {
            return;
        }

        stopEditing();
        rootScrollView.removeOnLayoutChangeListener(svLayoutChangeListener);
        rootScrollView.enableScroll();

        // get the space occupied by the display fields above the search field
        int offsetAmount = 0;
        // Sums the laid-out heights, without margins, of the children above the field; this sets
        // where the animated scroll starts.
        for (int i = 0; i < screenItemsContainer.indexOfChild(searchField); i++) {
            offsetAmount += screenItemsContainer.getChildAt(i).getHeight();
        }

        // The action callback is detached while focus is requested and reattached afterwards, so
        // focusing here runs without the showResultsView callback.
        searchField.setEditTextActionListener(null);
        searchField.requestFocus();
        setEditTextActionListener(searchField);

        // show contents below the search field
        for (int i = screenItemsContainer.indexOfChild(searchField) + 1;
             i < screenItemsContainer.getChildCount(); i++) {

            View v = screenItemsContainer.getChildAt(i);
            if (v == null || v instanceof AccessibleListView) {
                continue;
            }
            v.setVisibility(View.VISIBLE);
        }

        // Scroll per animation unit: the value runs 100 to 0, so the scroll moves from
        // offsetAmount minus the activated top padding down to 0. Example: 600 above the field and
        // 24 padding give 5.76 per unit, from 576 to 0.
        final float scrollIncrement = (offsetAmount
                - mainAct.pixDimen(R.dimen.gardafen_form_text_field_activated_top_padding)) / 100f;
        ValueAnimator resultsViewAnimator = ValueAnimator.ofFloat(100, 0);
        resultsViewAnimator.setDuration(250);
        resultsViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float value = (Float) animation.getAnimatedValue();
                rootScrollView.scrollTo(0, Math.round(scrollIncrement * value));
                // The list fades out as the value falls, while any children after it get the
                // opposite alpha and reach 1 at the end.
                resultsListView.setAlpha(value / 100);

                for (int i = screenItemsContainer.indexOfChild(resultsListView) + 1;
                     i < screenItemsContainer.getChildCount(); i++) {

                    screenItemsContainer.getChildAt(i).setAlpha(1f - value / 100);
                }
            }
        });

        resultsViewAnimator.start();
        // Set right after start; until onAnimationEnd clears it, later show and hide calls return
        // early.
        resultsViewAnimating = true;

        resultsViewAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator anim) {
            }

            @Override
            public void onAnimationEnd(Animator anim) {

                resultsViewAnimating = false;
                // The list is hidden only at the end, so its fade-out stays visible;
                // isResultViewShown then reports false again.
                resultsListView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator anim) {
            }

            @Override
            public void onAnimationRepeat(Animator anim) {
            }
        });
    }

    @Override
    public void onDropDownFieldsInserted(List<Field> fields) {
        super.onDropDownFieldsInserted(fields);

        for (Field field : fields) {
            if (field.params.contains("TDFieldOptionSearch")
                    && field.view instanceof FormTextFieldContainer) {

                // Each inserted field with the search option gets the same listeners in a posted
                // task, and opening its list later makes it the current searchField.
                mainAct.getHandler().post(
                        () -> addSearchFunctionality((FormTextFieldContainer) field.view));
            }
        }
    }

    private void showResultsView(final FormTextFieldContainer searchField) {

        // Whichever field opened the list becomes searchField, so scrolling, sizing and row
        // selection act on that field.
        this.searchField = searchField;
        // The list is first filled for an empty query, whatever the field holds, and this reload
        // runs even while a hide animation blocks the rest.
        reloadData("");
        if (resultsViewAnimating) {
            return;
        }

        // Visibility and the layout listener are applied in a posted task; the listener's first
        // pass then hides the lower views and places the list.
        mainAct.getHandler().post(() -> {
            resultsListView.setVisibility(View.VISIBLE);
            rootScrollView.addOnLayoutChangeListener(svLayoutChangeListener);
            resultsListView.announceForAccessibility(
                    ApiInstance.activityHelper.getLocalizedString(
                            "Results shown. Type to filter by text. Swipe right to select option."));
        });
    }

    private boolean isResultViewShown() {
        return resultsListView.getVisibility() == View.VISIBLE;
    }


    protected void stopEditing() {

        // end editing of the search field when in touch mode
        if (resultsListView.isInTouchMode()) {
            // Skipped outside touch mode, as under keyboard or directional navigation.
            searchField.stopEditing();
        }
    }

    private void setEditTextActionListener(final FormTextFieldContainer searchField) {
        searchField.setEditTextActionListener(() -> showResultsView(searchField));
    }

    /**
     * Order matters: the label is written with the watcher detached, then selectionParams is set,
     * so nothing clears it before hideResultsView closes the list.
     */
    public void onRowSelected(int row) {

        setSearchFieldTextValue(getTextForIndex(row));
        stopEditing();
        // The row index points into filteredArray, the same list the adapter shows.
        selectionParams = filteredArray.get(row);
        hideResultsView();
    }

    public String getTextForIndex(int index) {
        // The base class gives empty text for every row; subclasses supply each row's label.
        return "";
    }

    /**
     * Inflates rows with a view holder and labels them from getTextForIndex, not from the JSON
     * element at that position.
     */
    private class SearchResultsAdapter extends ArrayAdapter<JSONObject> {

        Context context;
        int layoutResourceId;
        ArrayList<JSONObject> data = null;

        public SearchResultsAdapter(Context context, int layoutResourceId,
                ArrayList<JSONObject> data) {

            super(context, layoutResourceId, data);

            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            final Holder holder;

            if (row == null) {

                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                // Row and title are not focusable, so key focus stays on the list and its selected
                // position feeds the space and enter handler.
                row.setFocusable(false);

                holder = new Holder();

                holder.title = row.findViewById(R.id.row_title);
                holder.title.setFocusable(false);

                row.setTag(holder);

            } else {

                holder = (Holder) row.getTag();
            }

            String text = getTextForIndex(position);
            holder.title.setText(text);

            // Rows whose label matches the localized "Current Location" string, used by matches as
            // a regular expression, get the brand color; the else branch resets the normal color
            // because rows are recycled.
            if (text != null && text
                    .matches(ApiInstance.activityHelper.getLocalizedString("Current Location"))) {
                holder.title.setTextColor(mainAct.getResources()
                        .getColor(R.color.brandPurpleColor));
            } else {
                holder.title.setTextColor(mainAct.getResources()
                        .getColor(R.color.spinner_rows_text_color));
            }

            // A new click listener on each bind, so a recycled row selects its current position
            // rather than an old one.
            row.setOnClickListener(v -> {
                Misc.hideSoftKeyboard(mainAct);
                onRowSelected(position);
            });
            return row;
        }

        class Holder {

            TextView title;
        }
    }
}
