package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * The list that shows search results under a search field. Screens recognise it by its type, so
 * hiding the views below the search field leaves this list visible.
 */
open class AccessibleListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ListView(context, attrs)
