package com.gardafen.members.sdk.utils.colormanager

import android.content.Context
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.palette.getPalette

/**
 * Makes the plain colour manager for a field, a palette, or both.
 */
object DefaultColorManagerFactory {

    @JvmStatic
    @JvmOverloads
    fun createColorManager(
        context: Context,
        field: Field? = null,
        palette: TDPalette? = field?.getPalette()
    ): ColorManager = DefaultColorManager(ColorSet.create(context, field, palette), context)
}
