/*
 * Builds the helpers a templated list controller needs: a field builder bound to the controller's
 * data and field keys, and, when the screen defines pagination, a pagination helper. The
 * pagination model is read from the screen data under the "pagination" key. A JSONObject there is
 * deserialized through the deserializer registered in JsonDeserializableContainer, and an already
 * typed value is used as is. The same model feeds both a PaginationControl for the screen and the
 * helper. The helper also takes the template builder, so callers create the builder first and pass
 * it in.
 */
package com.gardafen.members.sdk.utils.template

import com.gardafen.members.sdk.controllers.ITemplatedListViewController
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.data.field.template.TemplatedListPagination
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.utils.template.builder.ITemplatedFieldBuilder
import com.gardafen.members.sdk.utils.template.builder.TemplatedFieldBuilder
import com.gardafen.members.sdk.utils.template.pagination.IPaginationHelper
import com.gardafen.members.sdk.utils.template.pagination.PaginationControl
import com.gardafen.members.sdk.utils.template.pagination.TemplatedListPaginationHelper
import org.json.JSONObject

internal object TemplatedListFactory {

    private const val PAGINATION_KEY = "pagination"

    /**
     * Returns null when the entry is absent or cannot become a TemplatedListPagination. For a
     * JSONObject, a missing or uncastable deserializer is logged, and the code then falls back to
     * a direct cast of the object. It takes the same fallback when fromJsonOrNull yields null.
     */
    private fun providePaginationModel(screen: Screen): TemplatedListPagination? {
        return Misc.screenDataObject(screen, PAGINATION_KEY)
            .let { paginationObject ->
                if (paginationObject is JSONObject) {
                    val container = JsonDeserializableContainer
                    // Looks up the registered deserializer; failures are logged and treated as missing
                    runCatching {
                        val deserializable = container.jsonDeserializableMap[TemplatedListPagination::class]
                            ?: throw IllegalStateException(
                                "No [${JsonDeserializable::class.simpleName}] found for class ${TemplatedListPagination::class}. " +
                                    "It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap"
                            )
                        // Type arguments are erased at runtime, so this cast only checks the
                        // JsonDeserializable type itself, not its type parameter.
                        deserializable as? JsonDeserializable<TemplatedListPagination>
                            ?: throw IllegalStateException(
                                "Deserializable [${deserializable::class}] can not be cast to [${TemplatedListPagination::class}]"
                            )
                    }
                        .onFailure { error -> Logger.TDLogE(container, error.message) }
                        .getOrNull()
                        ?.fromJsonOrNull(paginationObject)
                        ?: (paginationObject as? TemplatedListPagination)
                }
                else paginationObject as? TemplatedListPagination
            }
    }

    /**
     * The controller supplies dataKey and fieldKey. A null convertBlock is passed through
     * unchanged.
     */
    fun provideTemplateBuilder(
        templatedList: TemplatedList,
        controller: ITemplatedListViewController,
        convertBlock: (
            (
            contextPayload: JSONObject,
            dataSetItem: JSONObject,
            itemIndex: Int,
            itemsCount: Int
        ) -> Unit
        )?
    ): ITemplatedFieldBuilder =
        TemplatedFieldBuilder(
            templatedList,
            controller.dataKey,
            controller.fieldKey,
            convertBlock = convertBlock
        )

    fun providePaginationHelper(
        screen: Screen,
        templateBuilder: ITemplatedFieldBuilder,
        delegate: ITemplatedListViewController
    ): IPaginationHelper? {
        // Without a pagination model there is no helper, so callers must handle a null result as
        // an unpaginated list.
        val paginationModel = providePaginationModel(screen) ?: return null
        val paginationControl = providePaginationControl(
            screen = screen,
            pagination = paginationModel
        )
        // The helper's constructor already touches the views: it shows the pagination container
        // only when there is more than one page, and it sets the page label and the previous and
        // next buttons.
        return TemplatedListPaginationHelper(
            fieldBuilder = templateBuilder,
            paginationModel = paginationModel,
            paginationControl = paginationControl,
            controller = delegate
        )
    }

    private fun providePaginationControl(
        screen: Screen,
        pagination: TemplatedListPagination
    ) = PaginationControl(
        screen = screen,
        pagination = pagination
    )
}
