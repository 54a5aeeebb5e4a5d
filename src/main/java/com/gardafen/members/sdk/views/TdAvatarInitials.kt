/*
 * Shows a person's initials centred in a filled, outlined oval whose colours come from a
 * ColorManager or from colour strings passed in directly. The nested manager builds a ColorSet
 * from a chat participant's avatar colours and a field's palette, and the colorManager setter
 * reads that set by palette name. Every colour change mutates the one oval drawable made at
 * construction, so each setter overrides only what it touches.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.ColorUtils.colorForColorString
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.extensions.colorOrNull
import com.gardafen.members.sdk.utils.extensions.getInitials
import com.gardafen.members.sdk.utils.palette.getPalette

class TdAvatarInitials(context: Context, attrs: AttributeSet?) : TDTextView(context, attrs) {

    class TDAvatarInitialsColorManager(context: Context, colorSet: ColorSet) :
        DefaultColorManager(colorSet, context) {
        companion object {
            /**
             * Called like a constructor. A null participant leaves both avatar colours null in the
             * ColorSet.
             */
            operator fun invoke(
                context: Context,
                participant: ChatParticipant?,
                field: Field
            ): TDAvatarInitialsColorManager {
                val textColor = participant?.avatarTextColor?.colorOrNull(context)
                val backgroundColor = participant?.avatarColor?.colorOrNull(context)

                return TDAvatarInitialsColorManager(
                    context, ColorSet(
                        null,
                        textColor,
                        backgroundColor,
                        palette = field.getPalette()
                    )
                )
            }
        }
    }


    /**
     * Must come before the init block, because initializers and init blocks run in declaration
     * order and init installs this drawable as the background.
     */
    private val backgroundDrawable = createBackgroundView()

    var colorManager: ColorManager? = null
        set(value) {
            field = value
            // A null manager is stored but leaves the current colours in place.
            if (value != null) {
                backgroundDrawable.setColor(value.getColorByName(PaletteValues.AVATAR_BACKGROUND))

                val border = value.getColorByName(PaletteValues.BORDER)

                // When the manager returns its error value, the stroke stays as it was, for
                // example the one-pixel outline set at creation.
                if (border != ColorManager.DEFAULT_ERROR_COLOR_VALUE) {
                    backgroundDrawable.setStroke(1, border)
                }

                setTextColor(value.getColorByName(PaletteValues.AVATAR_TEXT))
            }
        }

    init {
        background = backgroundDrawable
        gravity = Gravity.CENTER
    }

    fun setInitials(name: String?, avatarColor: String?, avatarTextColor: String?, borderColor: String? = null) {
        text = name.getInitials()
        // Without a border colour the existing stroke stays. The stroke width is one pixel, not
        // dp.
        if(borderColor != null) {
            backgroundDrawable.setStroke(1, ColorStateList.valueOf(colorForColorString(context, borderColor)))
        }
        backgroundDrawable.setColor(ColorStateList.valueOf(colorForColorString(context, avatarColor)))
        setTextColor(colorForColorString(context, avatarTextColor))
    }

    /**
     * Only the text changes, and all colours stay as last set.
     */
    fun setInitials(name: String?) {
        text = name.getInitials()
    }

    private fun createBackgroundView(): GradientDrawable =
        GradientDrawable().apply {
            // Fill and outline share this colour until a manager or setInitials replaces them.
            val borderColor = ContextCompat.getColor(context, R.color.messaging_blue)
            shape = GradientDrawable.OVAL
            setColor(borderColor)
            setStroke(1, borderColor)
        }
}
