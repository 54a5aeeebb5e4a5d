package com.gardafen.members.sdk.views

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import com.gardafen.members.sdk.R

/**
 * The cell of a field where several options can be checked: its content sits inside the cell's
 * inner side margins (gardafen_cell_inner_side_margin), across the cell's width.
 */
class FormCellWithCheckMultiple(context: Context) : RelativeLayout(context) {

    init {
        val margin = resources.getDimensionPixelSize(R.dimen.gardafen_cell_inner_side_margin)
        setPadding(margin, 0, margin, 0)
    }

    /** Puts [content] in the cell, across its width. */
    fun addCell(content: View) {
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
