/*
 * Drives a pharmacy-picker screen that shows the same pharmacies as templated list rows and as
 * markers on a Google map, switched by a segmented control. setupScreenWithData merges the
 * pharmacy data into the templated list, parses it into `pharmacies` and either sets up the map
 * segment or hides it and leaves a plain list. A marker click or a list row's selectMarker
 * selector recolors the marker, centers the camera, shows the item in a bottom overlay and fills
 * `selectedData`, which addParamsToUrlRequest reads on submit. Segments are child-index ranges of
 * screenItemsContainer that one shared animator slides sideways, and activity lifecycle calls are
 * forwarded to the map view.
 */
package com.gardafen.members.sdk.controllers

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.descendants
import androidx.core.view.iterator
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Pharmacy
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.copy
import com.gardafen.members.sdk.utils.fieldData
import com.gardafen.members.sdk.utils.JSON
import com.gardafen.members.sdk.utils.LocationHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.UrlParamsUtils
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil
import com.gardafen.members.sdk.utils.extensions.copy
import com.gardafen.members.sdk.utils.extensions.contains
import com.gardafen.members.sdk.utils.extensions.globalVisibleRect
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.utils.template.addDataSetToTemplatedList
import com.gardafen.members.sdk.utils.template.builder.buildItem
import com.gardafen.members.sdk.utils.template.builder.mapActionEventStates
import com.gardafen.members.sdk.utils.template.isTemplatedView
import com.gardafen.members.sdk.views.MapViewField
import com.gardafen.members.sdk.views.SegmentedControlField
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class PharmacyMapTemplatedViewController : TemplatedListViewController() {

    /**
     * True while the map segment is the one shown. configureMapSegment sets it, and it flips only
     * when a slide animation ends. convert and getTemplatedCachedViewFor read it to keep list rows
     * hidden under the map, and showSelectedPharmacy reads it to decide whether the overlay may
     * become visible.
     */
    private var mapIsOnScreen = false

    /**
     * Null until configureGoogleMaps runs, so in list-only mode both segment switches and the
     * overlay return early.
     */
    private var mapView: MapViewField? = null
    /**
     * Assigned only inside the getMapAsync callback, so the `?.` calls made before the map is
     * ready do nothing.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Only entries that parse are kept, in data-set order, so an index here can differ from the
     * row index in the data set (see dataSetIndexOf).
     */
    private val pharmacies = mutableListOf<Pharmacy>()
    /**
     * Hosts the overlay container and supplies the bottom edge used to size the map padding.
     */
    private var screenRootView: ViewGroup? = null

    /**
     * Child index of the map inside screenItemsContainer, or -1 without a map. Example: map at
     * child 2 gives a map range of 2 until 3 and list views from 3 to the last child.
     */
    private var indexOfFirstViewOnMap = -1
    private var indexOfFirstViewOnList = -1

    /**
     * Position in `pharmacies` of the item currently in the overlay, or -1. showSelectedPharmacy
     * uses it to skip rebuilding the same item.
     */
    private var indexOfSelectedPharmacy = -1

    private var selectedPharmacyContainer: ViewGroup? = null
    /**
     * Kept so a layout listener still pending from an earlier selection can be removed before a
     * new one is added.
     */
    private var selectedPharmacyContainerLayoutListener: View.OnLayoutChangeListener? = null

    /**
     * List rows are built from the "list" template, and the overlay item from the "map" template.
     */
    override val fieldKey = LIST_ITEM_FIELD_TEMPLATE_KEY

    companion object {
        const val NAME = "PharmacyMapTemplatedViewController"
        const val PHARMACY_LIST_DATA_KEY = "pharmacy_list_data"
        /**
         * An action with this value is routed by invokeSelector to onListItemClicked instead of
         * the base selector handling.
         */
        private const val SELECT_MARKER_SELECTOR = "selectMarker"

        /**
         * Animation durations in milliseconds.
         */
        private const val SEGMENT_SLIDE_ANIM_DURATION = 350L
        private const val SELECTED_PHARMACY_OVERLAY_ANIM_DURATION = 400L

        private const val MAP_ITEM_FIELD_TEMPLATE_KEY = "map"
        private const val LIST_ITEM_FIELD_TEMPLATE_KEY = "list"

        private const val ADD_PHARMACY_MANUALLY_BUTTON_FIELD_NAME = "manualPharmacy"
        private const val LIST_CONTINUE_BUTTON_FIELD_NAME = "submit"
        private const val MAP_CONTINUE_BUTTON_FIELD_NAME = "map_submit"

        private const val MAP_DEFAULT_ZOOM_LEVEL = 15

        /**
         * Compared against the segment value after uppercasing, so the match ignores case.
         */
        const val LIST_SEGMENT_VALUE = "LIST"
        const val MAP_SEGMENT_VALUE = "MAP"
    }

    //augment screen data as early as possible
    private fun augmentTemplatedList(screen: Screen) {
        (screen.data[PHARMACY_LIST_DATA_KEY] as JSONArray?)?.let {
            // Nothing is added when the screen data has no array under PHARMACY_LIST_DATA_KEY.
            screen.addDataSetToTemplatedList(it, dataKey)
        }
    }

    override fun setupScreenWithData(screen: Screen?) {
        // Must run before super.setupScreenWithData, which builds the row views from the screen's
        // templated list.
        screen?.let(::augmentTemplatedList)

        super.setupScreenWithData(screen)

        // Rows that PharmacyDeserializable rejects are dropped here but remain in the data set.
        val parsedPharmacies = (cachedTemplatedList?.data?.get(dataKey))?.mapNotNull { PharmacyDeserializable.fromJsonOrNull(it) }

        pharmacies.addAll(parsedPharmacies.orEmpty())

        Logger.TDLogD(this, "pharmacies=$pharmacies")

        screenRootView = rootView as? ViewGroup

        val segmentedControl = fields.values.firstOrNull { it is SegmentedControlField } as? SegmentedControlField
        val mapView: MapViewField? = fields.values.firstOrNull { it is MapViewField } as? MapViewField

        indexOfFirstViewOnMap = if (mapView != null) screenItemsContainer.indexOfChild(mapView) else -1
        // The list starts right after the map, which matches getTemplatedFieldsInsertionIndex
        // placing rows directly after the map field.
        indexOfFirstViewOnList = if (indexOfFirstViewOnMap >= 0) indexOfFirstViewOnMap + 1 else indexOfFirstViewOnMap

        val hasTalkbackEnabled = ApiInstance.isTalkbackEnabled()
        val isTalkbackEnabledOrTest = hasTalkbackEnabled || ApiInstance.isAutomatedTesting
        // The map segment is set up only when a map field exists, Google Maps and a geo API key
        // are available, and neither TalkBack nor automated testing is active. Otherwise the
        // control and the map view are hidden. The `mapView` property then stays null, so later
        // segment switches return at once.
        if (mapView == null || !Misc.doesHaveGoogleMaps() || !Misc.doesHaveGeoApiKey(activity) || isTalkbackEnabledOrTest) {
            //hide SegmentedControlField
            segmentedControl?.visibility = View.GONE

            //hide map segment views
            doForMapSegmentViews { it.visibility = View.GONE }
        } else {
            configureMapSegment(mapView)
        }

        // The selection listener is attached even when the control was just hidden.
        segmentedControl?.let(::configureSegmentedControl)
    }

    /**
     * Moves accessibility focus to the first child carrying a templated view type tag, which is
     * the first templated row. This happens only with TalkBack on and outside automated testing;
     * when only testing is active the method does nothing.
     */
    private fun focusForAccessibilityIfNeeded() {
        if (!ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) return
        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            val focusedView = screenItemsContainer.children.find {
                val viewType = (it.getTag(R.id.gardafen_templated_view_type_tag) as? String)
                !viewType.isNullOrEmpty()
            }
            focusedView?.let {
                AccessibilityUtils.focusAccessibility(it)
            }
        }
    }

    private fun onListItemClicked(field: Field) {
        // The row's JSON data model is stored on the field under this key. A row without one is
        // ignored.
        val dataModel = Misc.fieldDataObject(field, "templated_field_data_model_key") as? JSONObject ?: return

        val container = JsonDeserializableContainer
        // Looks up the deserializer registered for JSONObject. If it is missing or has another
        // type, the error is logged and the raw data model is used unchanged at the next step.
        val deserializable = runCatching {
            val found = container.jsonDeserializableMap[JSONObject::class]
                ?: error("No [${JsonDeserializable::class.simpleName}] found for class ${JSONObject::class}. It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap")
            @Suppress("UNCHECKED_CAST")
            found as? JsonDeserializable<JSONObject>
                ?: error("Deserializable [${found::class}] can not be cast to [${JSONObject::class}]")
        }.onFailure {
            Logger.TDLogE(container, it.message)
        }.getOrNull()

        val pharmacyData = deserializable?.fromJsonOrNull(dataModel) ?: dataModel

        // The match uses == on rawData, so the value produced above must equal the pharmacy's
        // stored rawData. Rows with no matching pharmacy are ignored.
        val pharmacy = pharmacies.firstOrNull { it.rawData == pharmacyData } ?: return

        // The marker is null when the pharmacy had no coordinates or the map was not ready. In
        // that case the camera is not moved.
        pharmacy.marker?.let {
            selectMarker(it, false)
        }

        // A tap from the list shows the overlay without the slide-up.
        showSelectedPharmacy(pharmacy, false)
        populateSelectedDataWith(pharmacy)
    }

    /**
     * Show selected pharmacy in overlay view
     *
     * @param pharmacy to display
     * @param animate whether to animate its appearance from the bottom
     */
    private fun showSelectedPharmacy(pharmacy: Pharmacy, animate: Boolean = true) {
        // -1 when the pharmacy is not in the list.
        val pharmacyIndex = pharmacies.indexOf(pharmacy)

        //do not update content if the same pharmacy is being shown
        if (indexOfSelectedPharmacy == pharmacyIndex) return

        indexOfSelectedPharmacy = pharmacyIndex

        val container = selectedPharmacyContainer ?: return
        val map = mapView ?: return

        cachedTemplatedList?.let {
            // Built from the data-set index and the "map" template. A null item leaves the overlay
            // as it was.
            it.buildItem(dataSetIndexOf(pharmacy), MAP_ITEM_FIELD_TEMPLATE_KEY, dataKey)?.let { selectedPharmacyItemField ->

                // clear the previously shown item
                val iterator = container.iterator()
                // The container holds one selected item at a time, the only templated view in it,
                // so that view is removed before the new one is inserted at index 0; the buttons
                // configureSelectedPharmacyContainer put after it stay.
                iterator.forEachRemaining { if (it.isTemplatedView) iterator.remove() }
                createViewForField(container, 0, selectedPharmacyItemField)

                // Read before the container is shown, so a first selection still slides up.
                val wasShown = container.visibility == View.VISIBLE
                // While the list segment is showing, the content is replaced but the container
                // stays hidden. prepareViewsForTransition makes it visible when the map segment
                // slides in.
                if (mapIsOnScreen) {
                    container.visibility = View.VISIBLE
                }

                // Drops a listener left pending by an earlier selection, so that listener cannot
                // resize the map for the wrong item.
                selectedPharmacyContainerLayoutListener?.let(container::removeOnLayoutChangeListener)

                // If the container already has a valid layout, its height is read now and no
                // listener is kept (null). Otherwise the work waits for the next layout pass, and
                // the listener removes itself after its first call.
                val onLayoutChangeListener = if (ViewCompat.isLaidOut(container) && !container.isLayoutRequested) {
                    val rootVisibleRect = screenRootView?.globalVisibleRect() ?: Rect()
                    val mapVisibleRect = (map.parent as? View)?.globalVisibleRect() ?: Rect()

                    // Pixels of the root that lie below the map's bottom edge: the parent's top on
                    // screen plus map.bottom gives that edge. Example: root bottom 2000, parent
                    // top 300, map.bottom 1200 gives 2000 - 1500 = 500.
                    val pixelsBottomToExclude = rootVisibleRect.bottom - (mapVisibleRect.top + map.bottom)
                    val containerHeight = container.height.toFloat()

                    // Slides up only the first time the overlay appears. Selecting again while it
                    // is shown swaps the content in place.
                    if (animate && !wasShown) {
                        container.translationY = containerHeight

                        val animator = ValueAnimator.ofFloat(containerHeight, 0f).apply {
                            duration = SELECTED_PHARMACY_OVERLAY_ANIM_DURATION
                            addUpdateListener(SelectedPharmacyUpdateListener(container, containerHeight, pixelsBottomToExclude, map))
                        }

                        animator.start()
                    } else {
                        container.translationY = 0f

                        // The bottom padding equals how far the overlay reaches into the map.
                        // Example: height 700 and 500 excluded give 200; an overlay shorter than
                        // the space below the map gives 0.
                        val mapBottomPadding = (containerHeight - pixelsBottomToExclude).coerceAtLeast(0f).toInt()
                        map.setPadding(map.paddingLeft, map.paddingTop, map.paddingRight, mapBottomPadding)
                    }

                    // Nothing is deferred, so no listener is stored.
                    null
                } else {
                    object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(view: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
                            // One-shot: the listener removes itself on the first layout so later
                            // layouts do not restart the animation.
                            view.removeOnLayoutChangeListener(this)

                            val rootVisibleRect = screenRootView?.globalVisibleRect() ?: Rect()
                            val mapVisibleRect = (map.parent as? View)?.globalVisibleRect() ?: Rect()

                            val pixelsBottomToExclude = rootVisibleRect.bottom - (mapVisibleRect.top + map.bottom)
                            val containerHeight = container.height.toFloat()

                            if (animate && !wasShown) {
                                container.translationY = containerHeight

                                val animator = ValueAnimator.ofFloat(containerHeight, 0f).apply {
                                    duration = SELECTED_PHARMACY_OVERLAY_ANIM_DURATION
                                    addUpdateListener(SelectedPharmacyUpdateListener(container, containerHeight, pixelsBottomToExclude, map))
                                }

                                animator.start()
                            } else {
                                container.translationY = 0f

                                val mapBottomPadding = (containerHeight - pixelsBottomToExclude).coerceAtLeast(0f).toInt()
                                map.setPadding(map.getPaddingLeft(), map.getPaddingTop(), map.getPaddingRight(), mapBottomPadding)
                            }
                        }
                    }.also { container.addOnLayoutChangeListener(it) }
                }

                // Either the deferred listener or null.
                selectedPharmacyContainerLayoutListener = onLayoutChangeListener
            }
        }
    }

    //------------------------------------------------------------------------------
    //region Segment transition animation
    //------------------------------------------------------------------------------
    private val segmentSlideAnimationListener = ValueAnimator.AnimatorUpdateListener { a ->
        val animatedValue = a.animatedValue as Float

        val mapTranslation = animatedValue
        // List views stay one container width to the right of the map views. Example, width 1080
        // at value -540: map views at -540 and list views at 540. Value 0 shows the map in place;
        // -width shows the list in place.
        val listTranslation = animatedValue + screenItemsContainer.width

        // Map segment views include the overlay container.
        doForMapSegmentViews { it.translationX = mapTranslation }

        doForListSegmentViews { it.translationX = listTranslation }
    }

    /**
     * One animator serves both directions. Its isRunning flag stops a second switch from starting
     * mid-slide.
     */
    private val segmentsSlideAnimator by lazy {
        ValueAnimator().apply {
            duration = SEGMENT_SLIDE_ANIM_DURATION
            addUpdateListener(segmentSlideAnimationListener)
        }
    }

    /**
     * Visibility of each list view, captured when the map takes over. Restoring it keeps views
     * that were hidden for other reasons hidden after switching back.
     */
    private val listSegmentViewsVisibility = mutableMapOf<View, Int>()

    private fun configureMapSegment(map: MapViewField) {
        // The map is the first segment shown, so the list views start hidden.
        mapIsOnScreen = true

        //remember list views visibility and hide them
        doForListSegmentViews {
            listSegmentViewsVisibility[it] = it.visibility
            it.visibility = View.GONE
        }

        // configureGoogleMaps sets the `mapView` property that the segment switches and the
        // overlay depend on.
        configureGoogleMaps(map)
        configureSelectedPharmacyContainer()
    }

    internal fun showListSegment() {
        // Returns when a slide is running, the list is already showing or there is no map.
        if (segmentsSlideAnimator.isRunning || !mapIsOnScreen || mapView == null) return

        // The my-location layer needs the location permission, so it is toggled only when the
        // permission is granted.
        if (LocationHandler.locationPermissionGranted(mainAct)) {
            googleMap?.isMyLocationEnabled = false
        }

        //set fixed height so that it does not resize when it is set to GONE
        mapView?.let { map -> map.layoutParams.height = map.height }

        // Views never recorded default to VISIBLE.
        doForListSegmentViews {
            val visibility = listSegmentViewsVisibility[it] ?: View.VISIBLE
            it.visibility = visibility
        }

        // The list views are made visible while the map still takes layout space above them.
        // Shifting them up by the map height makes them slide in where the map is.
        prepareViewsForTransition()

        segmentsSlideAnimator.apply {
            // Clears any remaining run before new values are set.
            cancel()
            setFloatValues(0f, -screenItemsContainer.width.toFloat())

            // A fresh listener is added on each call and removes all listeners when it ends, so
            // listeners do not pile up on the shared animator.
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {
                }

                override fun onAnimationEnd(a: Animator) {
                    // The flag flips only here, so during the slide the screen still counts as
                    // showing the map.
                    mapIsOnScreen = false

                    // Setting the map views to GONE frees their layout space. The list views then
                    // move back to zero translation and sit in their normal place.
                    doForMapSegmentViews {
                        it.visibility = View.GONE
                    }

                    doForListSegmentViews {
                        it.translationX = 0f
                        it.translationY = 0f
                    }

                    //remove listeners
                    a.removeAllListeners()
                }

                override fun onAnimationCancel(a: Animator) {
                }

                override fun onAnimationRepeat(a: Animator) {
                }
            })

            start()
        }
    }

    internal fun showMapSegment() {
        // Same guard as showListSegment, for the other direction.
        if (segmentsSlideAnimator.isRunning || mapIsOnScreen || mapView == null) return

        if (LocationHandler.locationPermissionGranted(mainAct)) {
            googleMap?.isMyLocationEnabled = true
        }

        // The list views stay visible during the slide and become GONE when it ends.
        doForListSegmentViews {
            listSegmentViewsVisibility[it] = it.visibility
        }

        prepareViewsForTransition()

        segmentsSlideAnimator.apply {
            cancel()
            // Runs the shared listener from -width to 0, which slides the map in from the left and
            // pushes the list out to the right.
            setFloatValues(-screenItemsContainer.width.toFloat(), 0f)

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {
                }

                override fun onAnimationEnd(a: Animator) {
                    mapIsOnScreen = true

                    doForListSegmentViews {
                        it.visibility = View.GONE
                    }

                    //remove listeners
                    a.removeAllListeners()
                }

                override fun onAnimationCancel(a: Animator) {
                }

                override fun onAnimationRepeat(a: Animator) {
                }
            })

            start()
        }
    }
//endregion

    //------------------------------------------------------------------------------
    //region Configure map view
    //------------------------------------------------------------------------------
    private fun configureGoogleMaps(map: MapViewField) {
        mapView = map
        // A MapView needs its lifecycle calls forwarded. This starts it here, and the onActivity*
        // overrides below forward the rest.
        map.onCreate(null)
        map.onResume()

        // Runs once the map is ready. All marker and camera setup waits for it.
        map.getMapAsync { googleMap ->
            this.googleMap = googleMap

            if (LocationHandler.locationPermissionGranted(mainAct)) {
                googleMap.isMyLocationEnabled = true
                googleMap.uiSettings.isMyLocationButtonEnabled = true
            }

            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL

            googleMap.isBuildingsEnabled = true;
            googleMap.uiSettings.isCompassEnabled = true;

            // A fixed starting camera. setMapToArea replaces it once markers exist.
            val defaultLocation = LatLng(40.748368, -73.985809)

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, MAP_DEFAULT_ZOOM_LEVEL.toFloat()))
            // Removes any markers from an earlier callback before they are added again.
            googleMap.clear()

            for (pharmacy in pharmacies) {
                // A value of -1.0 in either coordinate means no position. Such pharmacies get no
                // marker and are left out of the camera bounds.
                if ((pharmacy.lat != -1.0) && (pharmacy.lng != -1.0)) {
                    pharmacy.marker = googleMap.addMarker(MarkerOptions().apply {
                        position(LatLng(pharmacy.lat, pharmacy.lng))
                        // The title is the pharmacy_id, which onMarkerClicked compares against
                        // pharmacies that hold no marker reference.
                        title(pharmacy.pharmacy_id)
                    })
                }
            }

            // Fits the camera once all markers are placed.
            setMapToArea()

            googleMap.setOnMarkerClickListener(::onMarkerClicked)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun configureSelectedPharmacyContainer() {
        val layout = LinearLayout(activity).apply {
            // FrameLayout params with bottom gravity pin the overlay to the bottom of the root
            // view.
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)

            orientation = LinearLayout.VERTICAL

            // Stays hidden until a pharmacy is selected while the map is showing.
            visibility = View.GONE

            screenData.fieldForFieldName(ADD_PHARMACY_MANUALLY_BUTTON_FIELD_NAME)?.let {
                //copy the field to change its padding
                val paddedField = it.copy()
                val padding = paddedField.padding

                // Only the copy is passed on for the overlay view.
                padding.top = 2f
                padding.bottom = 6f

                createViewForField(this, null, paddedField)
            }

            screenData.fieldForFieldName(LIST_CONTINUE_BUTTON_FIELD_NAME)?.let {
                //copy the field under its own name
                val mapSubmitButtonField = it.copy().apply {
                    // The overlay's submit button is created under its own name, separate from the
                    // list's submit field.
                    name = MAP_CONTINUE_BUTTON_FIELD_NAME
                }

                mapSubmitButtonField.padding.apply {
                    bottom = 16f
                }

                createViewForField(this, null, mapSubmitButtonField)
            }

            // block clicks
            setOnTouchListener { _, _ -> true }
        }

        // The overlay lives in the root view, outside screenItemsContainer. That is why
        // doForMapSegmentViews, provideViewsForFieldStateHandler and getOrderedViews each add it
        // separately.
        screenRootView?.addView(layout)

        //keep the container below the screen until it is shown
        if (ViewCompat.isLaidOut(layout) && !layout.isLayoutRequested()) {
            // Starts one full height below its resting place, ready for the slide-up in
            // showSelectedPharmacy.
            layout.translationY = layout.height.toFloat()
        } else {
            layout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
                    view.removeOnLayoutChangeListener(this)
                    view.translationY = view.height.toFloat()
                }
            })
        }

        selectedPharmacyContainer = layout
    }

    private fun configureSegmentedControl(control: SegmentedControlField) {
        // The listener holds the control and this controller, and switches segments on each
        // selection.
        control.setOnSelectionChangeListener(SegmentSelectionListener(control, this))
    }

    //------------------------------------------------------------------------------
    //region Markers & Map rendering
    //------------------------------------------------------------------------------
    private fun onMarkerClicked(marker: Marker): Boolean {
        // Clears any visible error before handling the new selection.
        mainAct.hideError()

        var selectedPharmacy: Pharmacy? = null
        var selectedPharmacyIndex: Int = -1
        // Scans every pharmacy and keeps the last match. A marker matches by reference, or by
        // title for a pharmacy with no marker.
        pharmacies.forEachIndexed { index, it ->
            if ((it.marker != null && it.marker == marker) || (it.marker == null && it.pharmacy_id == marker.title)) {
                selectedPharmacyIndex = index
                selectedPharmacy = it
            }
        }
        // The marker is highlighted and centered even when no pharmacy matched.
        selectMarker(marker)

        selectedPharmacy?.let {
            showSelectedPharmacy(it)
            populateSelectedDataWith(it)
        }

        // Moves paging to the pharmacy's data-set row, or to -1 when none matched.
        paginationHelper?.navigateTo(selectedPharmacy?.let(::dataSetIndexOf) ?: -1)

        // Works on a copy of the map field's data. It maps the action event states for the
        // selected position out of pharmacies.size, then stores the resulting array on the field
        // before the onMarkerSelect event is handled.
        val actionEventStates = mapView?.field
            ?.let { it.fieldData }
            ?.let { it.copy() }
            ?.let { it.mapActionEventStates(selectedPharmacyIndex, pharmacies.size); it.optJSONArray("actionEventStates") }

        mapView?.field?.let { field ->
            FieldActionEventUtil.setActionEventStates(field, actionEventStates)
        }

        handleActionEvent(FieldActionEvent("onMarkerSelect"), mapView?.field?.let { FieldActionEventUtil.getActionEventStates(it) })

        // Returning true consumes the click, so Google Maps skips its default marker behavior.
        return true
    }

    /** The pharmacy's row in the data set, which also counts entries dropped from pharmacies. */
    private fun dataSetIndexOf(pharmacy: Pharmacy) = cachedTemplatedList?.data?.get(dataKey).orEmpty().indexOf(pharmacy.rawData)

    private fun selectMarker(marker: Marker, animate: Boolean = true) {
        // Resets every marker to the default icon so only one stays highlighted.
        pharmacies.forEach {
            it.marker?.setIcon(BitmapDescriptorFactory.defaultMarker())
        }
        // defaultMarker takes a hue in degrees on the 0–360 color wheel, chosen here from the
        // screen's bar color.
        when (screenData.barColor) {
            "green" -> marker.setIcon(BitmapDescriptorFactory.defaultMarker(120f))
            "purple" -> marker.setIcon(BitmapDescriptorFactory.defaultMarker(260f))
            else -> marker.setIcon(BitmapDescriptorFactory.defaultMarker(180f))
        }
        centerMapToMarker(marker, animate)
    }

    private fun populateSelectedDataWith(pharmacy: Pharmacy) {
        val pharmacyItemData = pharmacy.rawData
        // Each step has its own try, so a failure in the first does not skip the second.
        // selectedData becomes the map that addParamsToUrlRequest reads, and the action data is
        // replaced by an object holding only selectedData.
        try {
            selectedData.clear()
            selectedData = JSON.toMap(pharmacyItemData)
        } catch (e: Exception) {
        }
        try {
            screenData.action.data = JSONObject()
            screenData.action.data.put("selectedData", pharmacyItemData)
        } catch (e: Exception) {
        }
    }

    private fun centerMapToMarker(marker: Marker, animate: Boolean = true) {
        googleMap?.let { map ->
            val currentZoom = map.cameraPosition.zoom.coerceAtLeast(14f)
            val position = marker.position
            val update = CameraUpdateFactory.newLatLngZoom(position, currentZoom)
            if (animate) {
                // Animates over 400 ms, with no completion callback.
                map.animateCamera(update, 400, null)
            } else {
                map.moveCamera(update)
            }
        }
    }
//endregion

    override fun getTemplatedFieldsInsertionIndex(screen: Screen): Int {
        //try placing templated rows after Google Map View Field
        val index = screen.fields.indexOfFirst { it.type == "mapViewField" }

        // Example: map at field 3 puts the rows at 4, directly after the map, which the index
        // bookkeeping in setupScreenWithData depends on.
        return if (index != -1) index + 1 else super.getTemplatedFieldsInsertionIndex(screen)
    }

    private class SegmentSelectionListener(private val control: SegmentedControlField, private val controller: PharmacyMapTemplatedViewController): (String?) -> Unit {
        override fun invoke(segment: String?) {
            // An unknown or null segment does nothing.
            when (segment?.uppercase()) {
                MAP_SEGMENT_VALUE -> {
                    // These checks repeat the guards inside the show methods.
                    if (controller.mapIsOnScreen) return

                    controller.showMapSegment()
                }
                LIST_SEGMENT_VALUE -> {
                    if (controller.segmentsSlideAnimator.isRunning || !controller.mapIsOnScreen) return

                    controller.showListSegment()
                }
            }
        }
    }

    /**
     * Fits the camera to all pharmacies that have coordinates. Two corners of a 0.0125-degree
     * square around their midpoint are added, so one pharmacy or a tight cluster still gives
     * bounds at least that wide. Example: a single pharmacy at (10.0, 20.0) adds (9.99375,
     * 19.99375) and (10.00625, 20.00625).
     */
    private fun setMapToArea() {
        val googleMap = googleMap ?: return

        // Starts inverted so the first included pharmacy sets both the minimum and the maximum.
        var minLat = 90.0
        var maxLat = -90.0
        var minLng = 180.0
        var maxLng = -180.0

        val builder = LatLngBounds.Builder()

        pharmacies.forEach { pharmacy ->
            if ((pharmacy.lat != -1.0) && (pharmacy.lng != -1.0)) {
                builder.include(LatLng(pharmacy.lat, pharmacy.lng))
                minLat = if (pharmacy.lat < minLat) pharmacy.lat else minLat
                minLng = if (pharmacy.lng < minLng) pharmacy.lng else minLng
                maxLat = if (pharmacy.lat > maxLat) pharmacy.lat else maxLat
                maxLng = if (pharmacy.lng > maxLng) pharmacy.lng else maxLng
            }
        }

        // Only when a pharmacy was included, so the bounds of none stay empty.
        if (minLat <= maxLat) {
            val area = 0.0125
            val centerLat = ((minLat + maxLat) / 2)
            val centerLng = ((minLng + maxLng) / 2)

            builder.include(LatLng(centerLat - (area / 2), centerLng - (area / 2)))
            builder.include(LatLng(centerLat + (area / 2), centerLng + (area / 2)))
        }

        // build() throws IllegalStateException when no point was included. The catch then leaves
        // the camera at the starting position from configureGoogleMaps.
        try {
            val bounds = builder.build()
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, NumberUtils.dpToPx(42.5f).roundToInt()))
        } catch (ignore: IllegalStateException) {
        }
    }

    /**
     * Applies each animation frame to the overlay offset and to the map's bottom padding together.
     */
    private class SelectedPharmacyUpdateListener(
            private val container: View,
            private val containerHeight: Float,
            private val pixelsBottomToExclude: Int,
            private val map: MapViewField
    ): ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(a: ValueAnimator) {
            val translationY = a.animatedValue as Float
            // Example: height 700 and 500 excluded give 0 at translation 350 (700 - 350 - 500 =
            // -150, clamped), and 200 at translation 0.
            val mapBottomPadding = (containerHeight - translationY - pixelsBottomToExclude).coerceAtLeast(0f).toInt()
            container.translationY = translationY
            map.setPadding(map.paddingLeft, map.paddingTop, map.paddingRight, mapBottomPadding)
        }
    }

    private fun prepareViewsForTransition() {
        val map = mapView ?: return

        // Reads margins from the LinearLayout params of the map's layout params.
        val layoutParams = map.layoutParams as LinearLayout.LayoutParams

        // Example: height 900 with 16 px margins top and bottom shifts the list views up by 932 px
        // so they line up with the map's top.
        val mapContentHeight = (map.height + layoutParams.topMargin + layoutParams.bottomMargin)
        val listTranslationY = -mapContentHeight.toFloat()
        val listTranslationX = screenItemsContainer.width.toFloat()

        doForListSegmentViews { child ->
            child.translationY = listTranslationY
            child.translationX = listTranslationX
        }

        //make map & selected pharmacy container visible
        doForMapSegmentViews { it.visibility = View.VISIBLE }
    }

    private fun doForMapSegmentViews(block: (view: View) -> Unit) {
        // A one-element range: the map view alone.
        val range = indexOfFirstViewOnMap until indexOfFirstViewOnList
        if ((0 until screenItemsContainer.childCount).contains(range)) {
            for (i in range) {
                block(screenItemsContainer.getChildAt(i))
            }

            // The overlay counts as a map segment view as well, and is reached only when the index
            // check passes.
            selectedPharmacyContainer?.let(block)
        }
    }

    private fun doForListSegmentViews(block: (view: View) -> Unit) {
        // Every child after the map belongs to the list segment, including rows added later.
        val range = indexOfFirstViewOnList until screenItemsContainer.childCount
        if (!(0 until screenItemsContainer.childCount).contains(range)) {
            return
        }

        for (i in range) {
            block(screenItemsContainer.getChildAt(i))
        }
    }

    override fun provideViewsForFieldStateHandler(): MutableSet<View> {
        return super.provideViewsForFieldStateHandler().apply {
            //include all views from selectedPharmacyContainer
            addAll(selectedPharmacyContainer?.descendants ?: emptySequence())
        }
    }

    override fun onPushTransitionEnd() {
        // Focus moves only after the push transition ends, when the rows are on screen.
        super.onPushTransitionEnd()

        //apply accessibility focus on first templated view
        focusForAccessibilityIfNeeded()
    }

    override fun addParamsToUrlRequest(request: URLRequest) {
        super.addParamsToUrlRequest(request)

        // The vendor id and code are sent only as a pair. Otherwise pharmacy_id is sent as it
        // appears in selectedData.
        if (selectedData.containsKey("erx_vendor_id") && selectedData.containsKey("erx_vendor_code")) {
            request.params.put("erx_vendor_id", selectedData.get("erx_vendor_id"))
            request.params.put("erx_vendor_code", selectedData.get("erx_vendor_code"))
        } else {
            request.params.put("pharmacy_id", selectedData.get("pharmacy_id"))
        }
        val storeNameSD = selectedData.get("StoreName") as? String ?: ""
        val line1SD = selectedData.get("Address|AddressLine1") as? String ?: ""
        val line2SD = selectedData.get("Address|AddressLine2") as? String ?: ""
        val citySD = selectedData.get("Address|City") as? String ?: ""
        val stateSD = selectedData.get("Address|State") as? String ?: ""
        val zipCodeSD = selectedData.get("Address|ZipCode") as? String ?: ""
        val phoneSD = selectedData.get("PrimaryPhone") as? String ?: ""
        // Only exactly 10 characters are formatted. Example: "0123456789" gives "(012) 345-6789",
        // and any other length gives an empty string.
        val phone = if (phoneSD.length == 10) {
            phoneSD
        } else {
            null
        }
        val phoneFormatted = phone?.let{
            val areaCode = it.substring(0,3)
            val localPrefix = it.substring(3,6)
            val lineNumber = it.substring(6,it.count())
            "($areaCode) $localPrefix-$lineNumber"
        } ?: ""
        // The store and address fields default to empty strings when missing or not strings.
        val pharmacyView = UrlParamsUtils.getPharmacyViewText(storeNameSD, line1SD, line2SD, citySD, stateSD, zipCodeSD, phoneFormatted)
        request.params.put("pharmacy_view", pharmacyView)
    }

    override fun invokeSelector(action: Action?, field: Field?) {
        // Only the selectMarker action with both arguments present is handled here.
        if (action != null && field != null && action.value == SELECT_MARKER_SELECTOR) {
            onListItemClicked(field)
        } else {
            super.invokeSelector(action, field)
        }
    }

    override fun actionSuccessCompletion(response: URLResponse) {
        // Hides the modal screen only outside SDK mode, then turns off the my-location layer
        // before the base completion runs.
        if (!Misc.isSdk()) mainAct.navigationController.hideModalScreen(true)

        if (LocationHandler.locationPermissionGranted(mainAct)) {
            googleMap?.isMyLocationEnabled = false
        }

        super.actionSuccessCompletion(response)
    }

    override fun getOrderedViews(): java.util.ArrayList<View> {
        return super.getOrderedViews().apply {
            // append views from selectedPharmacyContainer
            selectedPharmacyContainer
                ?.takeIf { it.visibility == View.VISIBLE && it.childCount != 0 }
                ?.let { addAll(it.children) }
        }
    }

    override fun onStart(activityType: ScreenActivityType, metaData: HashMap<ScreenTransitionDataKey, Any>?) {
        super.onStart(activityType, metaData)

        // Turns my location back on only while the map is the visible segment.
        if (mapIsOnScreen && LocationHandler.locationPermissionGranted(mainAct)) {
            googleMap?.isMyLocationEnabled = true
        }
    }

    override fun onStop() {
        super.onStop()

        if (LocationHandler.locationPermissionGranted(mainAct)) {
            googleMap?.isMyLocationEnabled = false
        }
    }

    /**
     * This and the next three overrides forward activity lifecycle events to the map view, which
     * needs them after the start in configureGoogleMaps.
     */
    override fun onActivityResumed() {
        super.onActivityResumed()
        mapView?.onResume()
    }

    override fun onActivityPaused() {
        super.onActivityPaused()
        mapView?.onPause()
    }

    override fun onActivityDestroyed() {
        super.onActivityDestroyed()
        mapView?.onDestroy()
    }

    override fun onActivityLowMemory() {
        super.onActivityLowMemory()
        mapView?.onLowMemory()
    }

    override fun convert(dataModel: JSONObject, itemField: JSONObject, index: Int, dataSetSize: Int) {
        super.convert(dataModel, itemField, index, dataSetSize)
        // Each templated item's JSON is adjusted before its view is built.
        setTemplatedFieldVisibility(itemField)
    }

    private fun setTemplatedFieldVisibility(field: JSONObject) {
        // The params are a pipe-separated option list; getString throws when "params" is missing.
        // Example: "a|b" becomes "a|b|TDFieldOptionHidden" while the map is showing. remove()
        // drops only the first match.
        val params = field.getString("params").split('|').toMutableList()

        if (mapIsOnScreen) {
            params.add("TDFieldOptionHidden")
        } else {
            params.remove("TDFieldOptionHidden")
        }
        val mapped = params.joinToString("|")

        field.put("params", mapped)
    }

    // cached list views follow the segment currently on screen
    override fun getTemplatedCachedViewFor(field: Field): View? {
        // A reused view may still carry an offset from a slide, so its translation is cleared as
        // well.
        return super.getTemplatedCachedViewFor(field)?.also {
            if (mapIsOnScreen) {
                it.visibility = View.GONE
            } else {
                it.visibility = View.VISIBLE
            }
            it.translationY = 0f
            it.translationX = 0f
        }
    }
}
