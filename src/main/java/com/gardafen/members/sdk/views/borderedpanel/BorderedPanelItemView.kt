/*
 * A list-row view made of a title, subtitle, details text, a leading icon and a carrot icon, each
 * inflated from one layout and held in fields set once during construction. Callers configure the
 * row after creating it, through setters that change text, fonts, colors, gravity, visibility and
 * layout parameters of one child each. Default fonts and accessibility importance are applied
 * during construction, so later font setters override them. The controller actions passed at
 * creation are kept only so links in the details text can report through them.
 */
package com.gardafen.members.sdk.views.borderedpanel

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout

import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.setLinks
import com.gardafen.members.sdk.views.TDTextView

import kotlin.jvm.JvmOverloads

/**
 * controllerActions has no default value, so every caller must supply it, even when the other
 * arguments are left at their defaults.
 */
class BorderedPanelItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val controllerActions: IFieldControllerActions
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val titleTdTextView: TDTextView
    private val subtitleTdTextView: TDTextView
    private val detailsTdTextView: TDTextView
    private val iconImageView: ImageView
    private val carrotIconImageView: ImageView

    /* Constructor */
    init {
        // Passing this as the root attaches the inflated children to this view, which is what lets
        // the findViewById calls below find them.
        inflate(context, R.layout.gardafen_bordered_panel_item, this)
        titleTdTextView = findViewById(R.id.titleTdTextView)
        subtitleTdTextView = findViewById(R.id.subtitleTdTextView)
        detailsTdTextView = findViewById(R.id.detailsTdTextView)
        iconImageView = findViewById(R.id.iconImageView)
        carrotIconImageView = findViewById(R.id.carrotIconImageView)
        // Title gets the medium body size while subtitle and details get the regular body size.
        setTitleFont(TDFonts.regularFont().withMediumBodySize(context))
        setSubtitleFont(TDFonts.regularFont().withRegularBodySize(context))
        setDetailsFont(TDFonts.regularFont().withRegularBodySize(context))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /* Public */
    fun setTitleVisible(isVisible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden title also gives up its space in the constraint
        // layout.
        titleTdTextView.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setTitle(title: String?) {
        titleTdTextView.text = title
    }

    fun setTitleFont(font: TDFont) {
        TDFont.setFont(titleTdTextView, font)
    }

    fun setTitleStartMargin(marginStart: Int) {
        // The cast assumes the title's parent is a ConstraintLayout and throws ClassCastException
        // otherwise.
        val layoutParams = titleTdTextView.layoutParams as LayoutParams
        layoutParams.marginStart = marginStart
    }

    fun setSubtitleVisible(isVisible: Boolean) {
        subtitleTdTextView.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setSubtitle(subtitle: String?) {
        subtitleTdTextView.text = subtitle
    }

    fun setSubtitleFont(font: TDFont) {
        TDFont.setFont(subtitleTdTextView, font)
    }

    fun setSubtitleTextColor(@ColorInt color: Int) {
        subtitleTdTextView.setTextColor(color)
    }

    fun setSubtitleGravity(gravity: Int) {
        subtitleTdTextView.gravity = gravity
    }

    /**
     * The fraction is of the parent width, so 0.5f gives the subtitle half the row's width.
     */
    fun setSubtitleRelativeWidth(relativeWidth: Float) {
        val layoutParams = subtitleTdTextView.layoutParams as LayoutParams
        layoutParams.matchConstraintPercentWidth = relativeWidth
        // The parameters are reassigned and a layout is requested so the new percentage is applied
        // on the next pass.
        subtitleTdTextView.layoutParams = layoutParams
        subtitleTdTextView.invalidate()
        subtitleTdTextView.requestLayout()
    }

    fun setSubtitleStartMargin(marginStart: Int) {
        val layoutParams = subtitleTdTextView.layoutParams as LayoutParams
        layoutParams.marginStart = marginStart
    }

    fun setDetailsVisible(isVisible: Boolean) {
        detailsTdTextView.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setDetails(details: String?) {
        detailsTdTextView.text = details
    }

    fun setDetailsFont(font: TDFont) {
        TDFont.setFont(detailsTdTextView, font)
    }

    fun setDetailsTextColor(@ColorInt color: Int) {
        detailsTdTextView.setTextColor(color)
    }

    fun setDetailsGravity(gravity: Int) {
        detailsTdTextView.gravity = gravity
    }

    fun setDetailsLinks(links: List<Link>) {
        // Links are set up through the setLinks extension, which receives the controller actions
        // given at construction.
        detailsTdTextView.setLinks(links, controllerActions = controllerActions)
    }

    fun setIconVisible(isVisible: Boolean) {
        iconImageView.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setIconFromResourceName(resourceName: String) {
        // getIdentifier returns 0 when no drawable has that name, and in that case the current
        // image is kept.
        val drawable = resources.getIdentifier(resourceName, "drawable", context.packageName)
        if (drawable != 0) {
            iconImageView.setImageResource(drawable)
        }
    }

    fun setIconWidth(width: Int) {
        val layoutParams = iconImageView.layoutParams
        // The argument is converted with DimensionUtils.dpToPx, so callers pass dp, not pixels.
        layoutParams.width = DimensionUtils.dpToPx(context, width)
    }

    fun setIconColorFilter(color: Int) {
        iconImageView.setColorFilter(color)
    }

    /**
     * Returns the carrot ImageView typed as a plain View, for callers that need the view itself.
     */
    fun getCarrotIconView(): View {
        return carrotIconImageView
    }

    fun setCarrotIconVisible(isVisible: Boolean) {
        carrotIconImageView.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setCarrotIconColorFilter(color: Int) {
        carrotIconImageView.setColorFilter(color)
    }

    fun rotateCarrotIcon() {
        // Flips by half a turn, so 0 becomes 180 and 180 becomes 0 (360 % 360), while a start of
        // 90 alternates between 270 and 90.
        carrotIconImageView.rotation = (carrotIconImageView.rotation + 180) % 360
    }

}
