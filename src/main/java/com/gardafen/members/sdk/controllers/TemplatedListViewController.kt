/*
 * Splices a server-described templated list of fields into a screen and keeps it in step with
 * paging and item taps. On setup it reads the screen's "templated_list" data, builds a template
 * builder and pagination helper from it, and inserts the current page's built fields into the
 * screen's fields before the base controller renders them. When replaceTemplatedFields runs, old
 * templated fields and views, recognised by fieldKey, are removed and the new ones are inserted at
 * matching field and view positions. The cached list, builder and pagination helper are shared
 * state that setupTemplates must fill before any insertion index is computed.
 */
package com.gardafen.members.sdk.controllers

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.iterator
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.NavigationDirection
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.utils.allViews
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.field.FieldStateHandler
import com.gardafen.members.sdk.utils.field.IFieldStateHandler
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.utils.template.TemplatedListFactory
import com.gardafen.members.sdk.utils.template.builder.ITemplatedFieldBuilder
import com.gardafen.members.sdk.utils.template.pagination.IPaginationHelper
import org.json.JSONObject

open class TemplatedListViewController : BaseViewController(), ITemplatedListViewController {

    companion object {
        const val NAME = "TemplatedListViewController"

        private const val ON_TEMPLATED_LIST_ITEM_SELECTED_SELECTOR = "onTemplatedListItemSelected"
        private const val NEXT_PAGINATION_PAGE_SELECTOR = "nextPaginationPage"
        private const val PREVIOUS_PAGINATION_PAGE_SELECTOR = "previousPaginationPage"
    }

    /**
     * fieldKey is the marker compared with each view's type tag and each field's
     * templated_field_type, so only items carrying this exact value are removed on replacement.
     */
    override val dataKey = "default"
    override val fieldKey = "default"

    private var templateBuilder: ITemplatedFieldBuilder? = null

    /**
     * Null until setupTemplates finds templated_list data; read by
     * getTemplatedFieldsInsertionIndex to place templated fields.
     */
    protected var cachedTemplatedList: TemplatedList? = null
        private set

    protected var paginationHelper: IPaginationHelper? = null
        private set


    // region - Rendering

    private fun removeTemplatedViews() {
        // Removal goes through the iterator's own remove, so children can be dropped while
        // walking; only direct children of the container are checked, not nested views.
        screenItemsContainer?.iterator()?.apply {
            forEachRemaining {
                // A missing or non-String tag yields null, which never equals fieldKey, so such
                // views stay.
                val viewType = it.getTag(R.id.gardafen_templated_view_type_tag) as? String

                if (viewType == fieldKey) {
                    remove()
                }
            }
        }
    }

    /**
     * Advanced templating stuff
     */
    private fun setupTemplates(screen: Screen) {
        // Null here, from absent data, no registered deserializable and a failed cast, leaves all
        // three properties unchanged.
        val templatedListData = deserialize<TemplatedList>(Misc.screenDataObject(screen, "templated_list"))
        templatedListData?.let { templatedList ->
            val builder = TemplatedListFactory.provideTemplateBuilder(
                templatedList,
                this@TemplatedListViewController,
                ::convert,
            )

            cachedTemplatedList = templatedList
            templateBuilder = builder
            // The helper is built from the same builder, so paging and item building share one
            // source.
            paginationHelper = TemplatedListFactory.providePaginationHelper(
                screen,
                builder,
                this@TemplatedListViewController,
            )
        }
    }

    @androidx.annotation.IntRange(from = 0)
    protected open fun getTemplatedFieldsInsertionIndex(screen: Screen): Int {
        // Example: fields [a, b, c] with position fieldName "b" gives 2 for BELOW, 1 otherwise; a
        // missing "c2" gives 3, the end.
        this.cachedTemplatedList?.let { templateList ->
            templateList.position?.let { position ->
                val index = screen.fields.indexOfFirst { field -> field.name == position.fieldName }
                if (index != -1) {
                    return if (position.alignment == TemplatedList.Position.Alignment.BELOW) index + 1 else index
                }
            }
        }
        // Positioning is not set or its field is missing, comes at end
        return screen.fields.size
    }

    /**
     * Details <i>where</i> the templated views should appear in the views hierarchy
     *
     * @return the templated views insertion index, or null if not found
     */
    @androidx.annotation.IntRange(from = 0)
    protected open fun getTemplatedViewsInsertionIndex(screen: Screen): Int? {
        // The view slot is found through the field that currently sits at the insertion index, so
        // new views go just before that field's view.
        val firstTemplatedFieldIndex = getTemplatedFieldsInsertionIndex(screen)
        val firstTemplatedFieldInScreen = screen.fields.getOrNull(firstTemplatedFieldIndex)
        // When the insertion index equals the field count, getOrNull gives null and the result is
        // null, which callers turn into appending.
        return firstTemplatedFieldInScreen
            ?.view
            ?.let { view -> screenItemsContainer?.indexOfChild(view) }
            ?.let { index -> if (index < 0) null else index }
    }

    private fun createViewsForTemplatedFields(startIndex: Int, templatedFields: List<Field>) {
        // Insert the fields sequence in specific index
        screenItemsContainer?.let { container ->
            templatedFields.forEachIndexed { index, field ->
                createViewForTemplatedField(container, if (startIndex < 0) -1 else index + startIndex, field)
            }
        }
    }

    private fun createViewForTemplatedField(container: ViewGroup, index: Int, field: Field) {
        val fieldView = getTemplatedCachedViewFor(field)

        // A cached view is reused only while detached from the window; otherwise
        // createViewForField builds a new one.
        if (fieldView != null && !fieldView.isAttachedToWindow) {
            container.addView(fieldView, index)
        } else {
            createViewForField(container, index, field)
        }
    }

    protected open fun getTemplatedCachedViewFor(field: Field): View? {
        return fields[field.name]
    }

    override fun createFieldStateHandler(): IFieldStateHandler {
        val provider = createDefaultStateHandlersProvider()
        // Passed as a lambda, so the view set is rebuilt each time the handler asks and includes
        // views added by later pages.
        val callback = { provideViewsForFieldStateHandler() }
        return FieldStateHandler(provider, callback)
    }

    protected open fun provideViewsForFieldStateHandler(): MutableSet<View> {
        // A set, so views reachable both from screen fields and from the fields map are counted
        // once.
        val views = HashSet<View>()
        views.addAll(screenData.fields.flatMap { it.allViews() })
        views.addAll(
            fields.values.flatMap { view ->
                view.allViews
            },
        )

        return views
    }
    // endregion


    // region - Templates
    private fun removeTemplatedFields() {
        // Remove all previously built fields
        screenData?.fields?.removeAll { field ->
            val fieldKey = deserialize<String>(Misc.fieldDataObject(field, "templated_field_type"))
            // The local name shadows the property, hence the qualified reference.
            fieldKey == this@TemplatedListViewController.fieldKey
        }
    }

    override fun replaceTemplatedFields(fields: List<Field>) {
        // Old fields go first so the insertion index is computed against the screen without them.
        removeTemplatedFields()
        removeTemplatedViews()

        val firstTemplatedFieldIndex = this.getTemplatedFieldsInsertionIndex(screen)
        // Both indexes are taken before addAll; afterwards the field at that index would be a new
        // one whose view does not exist yet.
        val firstTemplatedViewIndex = this.getTemplatedViewsInsertionIndex(screen)

        screen.fields.addAll(firstTemplatedFieldIndex, fields)
        createViewsForTemplatedFields(firstTemplatedViewIndex ?: -1, fields)
    }

    /**
     * Handles the templated list selectors, any other selector goes to the default handling
     */
    override fun invokeSelector(action: Action?, field: Field?) {
        // A null action or an unknown value falls through to the base handling.
        when (action?.value) {
            ON_TEMPLATED_LIST_ITEM_SELECTED_SELECTOR -> handleListItemClick(field)
            NEXT_PAGINATION_PAGE_SELECTOR -> handlePaginationSelector(NavigationDirection.FORWARD)
            PREVIOUS_PAGINATION_PAGE_SELECTOR -> handlePaginationSelector(NavigationDirection.BACKWARD)
            else -> super.invokeSelector(action, field)
        }
    }

    private fun handlePaginationSelector(direction: NavigationDirection) {
        // With no pagination helper the result is null and no scroll happens; a true result means
        // the page moved.
        val pageChanged: Boolean? = this.paginationHelper?.let { paginationHelper ->
            when (direction) {
                NavigationDirection.FORWARD -> paginationHelper.nextPage()
                NavigationDirection.BACKWARD -> paginationHelper.previousPage()
            }
        }

        if (true == pageChanged) {
            // Posted so the scroll runs after the new page's views are laid out.
            this.rootScrollView.post { rootScrollView.smoothScrollTo(0, 0) }
        }
    }

    /**
     * Handle user click on a certain item on the list
     * @param templatedField the selected item field
     */
    protected open fun handleListItemClick(templatedField: Field?) {
        populateSelectedDataWith(templatedField)
    }

    private fun populateSelectedDataWith(templatedField: Field?) {
        // A null field leaves selectedData untouched.
        templatedField ?: return

        deserialize<JSONObject>(Misc.fieldDataObject(templatedField, "templated_field_data_model_key"))
            ?.let { data ->

                data.optJSONObject("url_request_data")?.let { URLRequestData ->
                    selectedData.clear()

                    // The earlier selection is cleared only when the new item has
                    // url_request_data; otherwise it stays.
                    selectedData.put("url_request_data", URLRequestData)
                }
            }
    }

    /**
     * Hook handed to the template builder as its converter, called with each item's data model,
     * its field JSON, its index and the data set size; the base version does nothing.
     */
    protected open fun convert(dataModel: JSONObject, itemField: JSONObject, index: Int, dataSetSize: Int) {
        // Left blank intentionally
    }

    /**
     * Deserializes [data] through the [JsonDeserializable] registered for [T], falling back to a plain cast
     */
    private inline fun <reified T : Any> deserialize(data: Any?): T? {
        // Only JSONObject input goes through a registered deserializable; anything else goes
        // straight to the cast.
        if (data is JSONObject) {
            val container = JsonDeserializableContainer
            // A missing registration or a type mismatch is logged and gives null, so the code
            // falls back to the cast.
            val deserializable = runCatching {
                val deserializable = container.jsonDeserializableMap[T::class]
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. " +
                            "It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap",
                    )
                @Suppress("UNCHECKED_CAST")
                deserializable as? JsonDeserializable<T>
                    ?: throw IllegalStateException(
                        "Deserializable [${deserializable::class}] can not be cast to [${T::class}]",
                    )
            }.onFailure { error ->
                Logger.TDLogE(container, error.message)
            }.getOrNull()

            // Returns only when parsing gives a non-null value; a null parse also ends at the
            // cast.
            deserializable?.fromJsonOrNull(data)?.let { return it }
        }
        return data as? T
    }
    // endregion


    // region - Processing
    override fun setupScreenWithData(screen: Screen?) {
        // With no screen, nothing is set up and the base processing is skipped too.
        screen ?: return

        /**
         * Native templating stuff
         */
        this.setupTemplates(screen)

        /**
         * Native templating stuff
         */
        populateFieldsWithTemplatedFields(screen)

        /**
         * Default processing
         */
        super.setupScreenWithData(screen)
    }

    private fun populateFieldsWithTemplatedFields(screen: Screen) {
        // Insert the fields sequence in specific index
        val firstTemplatedFieldIndex = this.getTemplatedFieldsInsertionIndex(screen)
        // With no pagination helper, null is passed as the range to build.
        val currentItemsRange = this.paginationHelper?.currentItemsRange
        // With no builder, no fields are inserted.
        val templatedFields = templateBuilder?.build(currentItemsRange).orEmpty()

        screen.fields?.addAll(firstTemplatedFieldIndex, templatedFields)
    }
    // endregion

}
