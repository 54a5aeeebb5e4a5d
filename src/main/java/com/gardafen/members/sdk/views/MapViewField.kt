package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.members.sdk.ui.UIFactory
import com.google.android.gms.maps.MapView
import kotlin.math.roundToInt

/**
 * The map of a screen (field type "mapViewField"): a MapView full width, as tall as the field's
 * layout height in dp (320 dp without one). Its controller drives the map.
 */
@SuppressLint("ViewConstructor")
class MapViewField(context: Context, val field: Field) : MapView(context) {

    init {
        contentDescription = field.accessibilityLabel?.takeIf { it.isNotEmpty() } ?: field.title
    }

    companion object {
        const val TYPE = "mapViewField"

        private const val DEFAULT_HEIGHT_DP = 320f

        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            val map = MapViewField(context, field)
            field.view = map
            val added = UIFactory.addFieldWithParams(context, root, position, map, field)
            val heightDp = field.layout?.height?.takeIf { it.type == SizeType.DP }?.value ?: DEFAULT_HEIGHT_DP
            map.layoutParams.height = (heightDp * context.resources.displayMetrics.density).roundToInt()
            return added
        }
    }
}
