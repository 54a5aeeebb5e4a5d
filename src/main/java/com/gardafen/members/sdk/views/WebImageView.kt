/*
 * Displays one image in a frame that can also show a title text behind it, a centered progress
 * spinner while a remote image loads, and an optional stroked border. A view built from a Field
 * reads the field's layout, params flags, title and image source in its constructor, sets its own
 * LinearLayout parameters, then loads either a drawable looked up by name or a URL through
 * ImageLoader. During a URL load the spinner is shown and the title hidden; a successful load
 * keeps the title hidden, while a failure shows it again. Size is settled in onMeasure from the
 * circle flag or an aspect ratio, and the border rectangle is recomputed after each layout and
 * each border change, then stroked in onDraw.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.annotation.Dp
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IndicatorViewActions
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.extensions.AndroidSizeUtils
import com.gardafen.members.sdk.utils.extensions.ContextUtils
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.setTextAlign
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.members.sdk.utils.extensions.CIRCLE_OUTLINE_PROVIDER
import com.gardafen.members.sdk.utils.extensions.createRoundedOutlineProvider
import com.gardafen.members.sdk.utils.imageloader.ImageLoader
import com.gardafen.members.sdk.utils.imageloader.OnCompleteListener
import com.gardafen.members.sdk.utils.imageloader.OnFailListener
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import com.gardafen.ui.NumberUtils

import kotlin.math.roundToInt
import kotlin.properties.Delegates

class WebImageView : FrameLayout, FieldValueHandler, IndicatorViewActions {
    companion object {
        const val TYPE = "webImage"

        /**
         * Builds the view for the field and inserts it into root at position; for a
         * ConstraintLayout root the field's layout parameters are applied as well. Every path
         * returns true.
         */
        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            val view = WebImageView(context, field)
            UIFactory.Helpers.addToRootView(view, root, position)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }

    private val imageView: ImageView
    private var cornerRadius: Float = 0f
    /**
     * Setting true installs the circle outline provider with clipping; setting false undoes
     * nothing. onMeasure and onDraw also read this flag to force a square and stroke an oval.
     */
    var isCircleShape: Boolean by Delegates.observable(false, { _, _, value ->
        if (value) {
            outlineProvider = CIRCLE_OUTLINE_PROVIDER
            clipToOutline = true
        }
    })
    /**
     * Width divided by height; null or a value of zero or less makes onMeasure keep the parent's
     * height spec.
     */
    private var aspectRatio: Float? = null
    private var listener: ImageLoadingListener? = null
    private var textView: TextView? = null

    private var spinner: ProgressSpinner = ProgressSpinner(context)
    /**
     * Set to stroke style in init(); a strokeWidth of zero, the Paint default until setBorder
     * runs, means no border is drawn.
     */
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Kept inset by half the stroke width; an empty rect makes onDraw return early.
     */
    private var borderRect = RectF()
    private var tdField: Field? = null

    var scaleType: ImageView.ScaleType
        get() = imageView.scaleType
        set(imageScaleType) {
            imageView.scaleType = imageScaleType
        }

    constructor(context: Context, field: Field) : super(context) {
        // imageView and tdField must be set before init(), because addImage() adds imageView and
        // addSpinner() takes its color from the field.
        imageView = ImageView(getContext())
        tdField = field
        field.view = this
        init()
        field.action?.let { onClickAction ->
            setOnClickListener {
                field.clickActionListener?.onFieldClicked(field)
            }
        }
        applyLayoutParams(field)
        // Stored in px; 0 when the layout gives no radius, which also skips the rounded outline
        // below.
        cornerRadius =
            field.layout?.cornerRadius?.let { cornerRadius -> NumberUtils.dpToPx(cornerRadius) } ?: 0f

        // The circle flag wins over a corner radius: the rounded outline is then never installed,
        // though cornerRadius keeps its value.
        if (field.params?.contains("TDFieldOptionIsCircleShape") == true) {
            isCircleShape = true
        } else {
            if (cornerRadius > 0) {
                outlineProvider = createRoundedOutlineProvider(cornerRadius)
                clipToOutline = true
            }
        }
        field.layout?.run {
            BorderStyle.fromLayoutOrNull(this)?.let { setBorder(it) }
            backgroundColor?.let {
                StringUtils.colorOrNull(it, context)?.let {
                    setBackgroundColor(it)
                }
            }
        }

        when {
            // A non-empty title creates the text view, which acts as a placeholder until an image
            // arrives.
            field.title != null && (field.title?.length ?: 0) > 0 -> {
                initTextViewIfNeeded()
                textView!!.text = field.title
            }
        }

        when {
            field.image != null && (field.image?.length ?: 0) > 0 -> {
                when {
                    // With the resource-name flag, image is a drawable name resolved through the
                    // context; otherwise it is a URL, loaded as public only when the public-url
                    // flag is present.
                    field.params?.contains("TDFieldOptionImageByResourceName") == true -> {
                        val drawableId =
                            ContextUtils.getDrawableIdByName(context, field.image ?: "")
                        loadStaticImage(drawableId)
                    }
                    else -> {
                        loadImageWithUrl(
                            field.image!!,
                            isPublic = field.params?.contains("TDFieldOptionIsPublicUrl")
                                ?: false
                        )
                    }
                }
            }
        }

        // FrameLayout skips onDraw by default; without this the border would never be painted.
        setWillNotDraw(false)

        field.accessibilityLabel?.let {
            if (it.isNotEmpty()) {
                imageView.contentDescription = it
            }
        }
    }

    /**
     * Used for XML inflation: there is no field, so the view is a circle, the spinner takes the
     * brand primary color and no layout params are set here.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        imageView = ImageView(getContext())
        isCircleShape = true
        init()
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (borderRect.isEmpty()) return
        if (isCircleShape) {
            canvas.drawOval(borderRect, borderPaint)
        } else {
            // Example: cornerRadius 12 px and stroke 4 px give radius 10 on a rect inset by 2, so
            // the stroke's outer edge follows the radius-12 outline.
            val inset = borderPaint.strokeWidth * 0.5f
            val radius = (cornerRadius - inset).coerceAtLeast(0f)
            canvas.drawRoundRect(borderRect, radius, radius, borderPaint)
        }
    }

    private fun applyLayoutParams(field: Field) {
        val legacySize = parseLegacySize(field)
        // The layout's ratio wins over the legacy size; a legacy size of 0 by 0 yields 0f, which
        // onMeasure ignores.
        aspectRatio = field.layout?.aspectRatio ?: legacySize?.let { size ->
            if (size.width == 0 && size.height == 0) 0f else size.width.toFloat() / size.height.toFloat()
        }
        var margin = 0
        val layoutParams = when {
            // Edge-to-edge takes full width with height 0 and no side margin; the real height then
            // comes from onMeasure's circle or ratio branch.
            field.params?.contains("TDFieldOptionEdgeToEdge") == true -> {
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)
            }
            else -> {
                val fieldLayout = field.layout
                // Both width and height must be DP values; otherwise the legacy size is used, then
                // EMPTY_SIZE.
                val size = fieldLayout?.width?.takeIf { it.type == SizeType.DP }?.let { fieldWidth ->
                    fieldLayout.height?.takeIf { it.type == SizeType.DP }?.let { fieldHeight ->
                        Size(
                            NumberUtils.dpToPx(fieldWidth.value).roundToInt(),
                            NumberUtils.dpToPx(fieldHeight.value).roundToInt()
                        )
                    }
                } ?: legacySize ?: AndroidSizeUtils.EMPTY_SIZE
                // The general margin only matters in the Left and Right branches below.
                margin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
                LinearLayout.LayoutParams(size.width, size.height)
            }
        }

        when {
            // Left is checked first, so a field carrying both Left and Right flags is placed at
            // the start.
            field.params?.contains("TDFieldOptionLeft") == true -> {
                layoutParams.leftMargin = margin + NumberUtils.dpToPx(field.padding.left).roundToInt()
                layoutParams.gravity = Gravity.START
            }
            field.params?.contains("TDFieldOptionRight") == true -> {
                layoutParams.rightMargin = margin + NumberUtils.dpToPx(field.padding.right).roundToInt()
                layoutParams.gravity = Gravity.END
            }
            else -> {
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        // Top padding is converted to px, while field.topMargin is added as it stands.
        layoutParams.topMargin = NumberUtils.dpToPx(field.padding.top).roundToInt() + field.topMargin
        layoutParams.bottomMargin = NumberUtils.dpToPx(field.padding.bottom).roundToInt()
        setLayoutParams(layoutParams)
    }

    /**
     * Falls back to white, centered text in bold button typography, and fills the whole frame.
     */
    private fun createTextView(): TextView {
        val view = TextView(context)
        val textColor = tdField?.textColor?.let {
            StringUtils.colorOrNull(it, view.context)
        } ?: Color.WHITE
        val textAlign = tdField?.layout?.textAlign ?: TextAlign.CENTER
        val typography: TextTypography = tdField?.layout?.let {
            TextTypography.fromLayoutOrNull(it)
        } ?: Typography.Button.BOLD

        view.setTextColor(textColor)
        view.setTextAlign(textAlign)
        view.setTypography(typography)
        view.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )

        return view
    }

    private fun init() {
        addImage()
        addSpinner()
        borderPaint.style = Paint.Style.STROKE
    }

    private fun addImage() {
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(imageView)
    }

    private fun addSpinner() {
        spinner.visibility = View.GONE
        val size = resources.getDimensionPixelSize(R.dimen.gardafen_general_spinner_size)
        val lp = LayoutParams(size, size)
        lp.gravity = Gravity.CENTER
        // Color precedence: the field's text color, then the layout's border color, then the brand
        // primary color, which is always used when tdField is null.
        val customColor = tdField?.let { field ->
            field.textColor?.let { StringUtils.colorOrNull(it, context) } ?: field.layout?.borderColor
        }
        val color = customColor ?: ColorUtils.brandPrimaryColor(context)
        spinner.setColor(color)
        addView(spinner, lp)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val ratio = aspectRatio
        val desiredWidth: Int = MeasureSpec.getSize(widthMeasureSpec)
        val desiredHeight: Int = MeasureSpec.getSize(heightMeasureSpec)
        when {
            // Reusing the width spec for the height makes the circle a square as wide as the
            // parent offers.
            isCircleShape && tdField?.params?.contains("TDFieldOptionEdgeToEdge") == true -> {
                super.onMeasure(widthMeasureSpec, widthMeasureSpec)
            }
            isCircleShape -> {
                // Example: 200 px wide and 300 px high gives an exact 200 by 200 square.
                val size = desiredWidth.coerceAtMost(desiredHeight)
                val spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                super.onMeasure(spec, spec)
            }
            ratio != null && ratio > 0f -> {
                // Example: width 300 px and ratio 1.5 give an exact height of 200 px.
                val ratioHeight = (desiredWidth / ratio).roundToInt()
                val heightSpec = MeasureSpec.makeMeasureSpec(ratioHeight, MeasureSpec.EXACTLY)
                super.onMeasure(widthMeasureSpec, heightSpec)
            }
            else -> {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    override fun getField(): Field? = tdField

    private fun initTextViewIfNeeded() {
        if (textView == null) {
            val textViewLocal = createTextView()
            // Index 0 places the title below the image and spinner in drawing order.
            addView(textViewLocal, 0)
            textView = textViewLocal
        }
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // The border rect depends on width and height, so it is rebuilt after every layout pass.
        updateBorderRect()
    }

    private fun updateBorderRect() {
        val strokeWidth = borderPaint.strokeWidth
        if (strokeWidth <= 0f) {
            borderRect.setEmpty()
            return
        }
        val inset = strokeWidth * 0.5f
        // Example: a 4 px stroke on a 100 by 60 view gives the rect (2, 2, 98, 58), keeping the
        // whole stroke inside the bounds.
        borderRect.set(inset, inset, this.width - inset, this.height - inset)
    }

    @JvmOverloads
    fun loadImageWithUrl(
        url: String?,
        failListener: OnFailListener? = null,
        isPublic: Boolean
    ) {
        Logger.TDLogI(
            this,
            " loading image for url: " + url + " isPublic:" + isPublic
        )
        // A null or empty URL fails at once, without showing the spinner.
        if (url == null || url.isEmpty()) {
            failListener?.onFailure()
            return
        }
        startActivityIndicatorView()
        ImageLoader.loadImage(
            context,
            url,
            imageView,
            object : OnCompleteListener {
                override fun onImageLoaded(bitmap: Bitmap?) {
                    stopActivityIndicatorView()
                    listener?.onImageLoaded()
                    // Runs after stopActivityIndicatorView has set the title back to alpha 1, so a
                    // loaded image keeps the title hidden; on failure it stays visible.
                    textView?.alpha = 0f
                }

                override fun onFailure() {
                    stopActivityIndicatorView()
                    failListener?.onFailure()
                }
            },
            isPublic
        )
    }

    /**
     * No spinner is shown for a resource image, and the title is hidden immediately; the loaded
     * listener is not called.
     */
    fun loadStaticImage(@DrawableRes resourceId: Int) {
        imageView.setImageResource(resourceId)
        textView?.alpha = 0f
    }

    fun setOnImageLoadedListener(listener: ImageLoadingListener?) {
        this.listener = listener
    }

    /**
     * Height comes before width; the view must already have layout params.
     */
    fun setSize(height: Int, width: Int) {
        val layoutParams: ViewGroup.LayoutParams = getLayoutParams()
        layoutParams.width = width
        layoutParams.height = height
        setLayoutParams(layoutParams)
    }

    @JvmOverloads
    fun setBorder(color: String?, @Dp width: Int = 1) {
        val colorInt = ColorUtils.colorForColorString(context, color)
        setBorder(colorInt, width.toFloat())
    }

    private fun setBorder(color: Int, @Dp width: Float) {
        setBorder(BorderStyle(NumberUtils.dpToPx(width).roundToInt(), color))
    }

    private fun setBorder(borderStyle: BorderStyle) {
        borderPaint.color = borderStyle.color
        borderPaint.strokeWidth = borderStyle.thickness.toFloat()
        // Recomputed right away so the new stroke width is reflected without waiting for the next
        // layout.
        updateBorderRect()
    }

    /**
     * The background color is applied before the title is created or updated.
     */
    fun setText(text: String, backgroundColor: Int) {
        setBackgroundColor(backgroundColor)
        initTextViewIfNeeded()
        textView!!.text = text
    }

    override fun onConfigurationChanged() {
    }

    override fun startActivityIndicatorView() {
        textView?.alpha = 0f
        spinner.visibility = View.VISIBLE
        // The localized announcement lets screen readers report that loading started.
        announceForAccessibility(StringUtils.localized("Loading."))
    }

    override fun stopActivityIndicatorView() {
        spinner.visibility = View.GONE
        textView?.alpha = 1f
    }

    // Legacy fields carry the size as "width,height" in dp inside their text.
    private fun parseLegacySize(field: Field): Size? {
        return try {
            // Example: text "w120,h80" becomes "120,80" and then two dp values converted to px;
            // elements past the second are ignored, and an empty, single or non-numeric part
            // throws, is logged and yields null.
            val notDigitOrComma = Regex("[^0-9,]")
            val input = field.text
            val elements = notDigitOrComma.replace(input, "")
                .split(',')
                .map { NumberUtils.dpToPx(it.toInt()) }
            Size(elements[0], elements[1])
        } catch (e: Exception) {
            Logger.TDLogE(field, "Size parse exception. Message=" + e.message)
            null
        }
    }

    /**
     * The view is display-only: it holds no value, runs no conditional action and reports a bottom
     * margin of zero.
     */
    override fun conditionalFieldAction() = Unit

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) = Unit

    override fun getBottomMargin(): Int = 0
    
    /**
     * Called only after a URL image loads successfully.
     */
    interface ImageLoadingListener {
        fun onImageLoaded()
    }
}
