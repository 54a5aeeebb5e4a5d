@file:JvmName("TextViewUtils")

package com.gardafen.members.sdk.utils.extensions

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.CharacterStyle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.utils.AutoSelectLinkMovementMethod
import com.gardafen.members.sdk.utils.CustomTypefaceSpan
import com.gardafen.members.sdk.utils.LinkTouchMovementMethod
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.views.BoldClickableSpan
import com.gardafen.ui.NumberUtils

/**
 * Applies the font, text size and line height of [typography] to this TextView.
 * When [maxScaleRatio] is given, the system font scale applied to the text size is capped at it.
 */
@JvmOverloads
fun TextView.setTypography(
    typography: TextTypography,
    maxScaleRatio: Float? = null
) {
    typeface = typography.font.toTypeface()

    var textSize: Float = NumberUtils.spToPx(typography.textSize)
    if (maxScaleRatio != null) {
        // scaledDensity / density is the system font scale. Over the cap, the text is divided by
        // scaledDensity and multiplied by density * maxScaleRatio. With density 2, scaledDensity 3
        // and a cap of 1.2, a 48px size becomes 38.4px.
        if (Resources.getSystem().displayMetrics.scaledDensity / Resources.getSystem().displayMetrics.density > maxScaleRatio) {
            textSize = textSize / Resources.getSystem().displayMetrics.scaledDensity *
                    (Resources.getSystem().displayMetrics.density * maxScaleRatio)
        }
    }
    // The size is already in pixels, so the system does not scale it again.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

    typography.lineHeight?.run {
        // The line height goes through toInt() before dpToPx, so a fractional value such as 20.5
        // is applied as 20.
        setLineHeightCompat(NumberUtils.dpToPx(this.toInt()))
    }
}

private fun Link.getMovementMethodForLink(): MovementMethod? =
    if ((url?.isNotBlank() == true) && (string?.isNotBlank() == true) &&
        (
                this.url!!.startsWith(LINK_URL_CALL)
                        || this.url!!.startsWith(LINK_URL_SCREEN)

                )
    ) {
        AutoSelectLinkMovementMethod.getInstance()

        // Text properly formatted to represent a link to behave as bold
    } else if ((url?.isNotBlank() == true) && (string?.isNotBlank() == true) && (url == LINK_URL_BOLD)) {

        LinkMovementMethod.getInstance()

        // The default link behavior as external link
    } else if ((url?.isNotBlank() == true) && (string?.isNotBlank() == true)) {

        LinkTouchMovementMethod()

        // Is not a link
    } else {
        null
    }

private fun Link.getSpanForLink(
    @ColorInt linkColor: Int,
    currentFont: TDFont,
    controllerActions: IFieldControllerActions
): CharacterStyle? =
    if ((url?.isNotBlank() == true) && (string?.isNotBlank() == true) &&
        (
                this.url!!.startsWith(LINK_URL_CALL)
                        || this.url!!.startsWith(LINK_URL_SCREEN)
                )
    ) {
        // Action links get no span, they are handled by AutoSelectLinkMovementMethod

        // Text properly formatted to represent a link to behave as bold
        null
    } else if ((url?.isNotBlank() == true) && (string?.isNotBlank() == true) && (url == LINK_URL_BOLD)) {
        // Bold links only swap the typeface and are not clickable.
        val inBold = currentFont.inBold()
        CustomTypefaceSpan(inBold.typeface)
        // The default link behavior as external link
    } else if ((url?.isNotBlank() == true) && (string?.isNotBlank() == true)
    ) {
        // Prepare the ClickableSpan, on click it will ask the controller actions to open the link's URL.
        object : BoldClickableSpan(color = linkColor) {
            override fun onClick(widget: View) {
                // The url is read from the Link when the span is clicked.
                controllerActions.openUrl(this@getSpanForLink.url)
            }
        }
        // Is not a link
    } else {
        null
    }

/**
 * Loops through the list of [links] and inject them into this TextView with the [linkColor]
 * defined.
 *
 * The link fields in [links] are matched with the text in this TextView. So if [Link.string]
 * is not found this TextView, the matching will fail. Links also need to have a [Link.url] defined.
 */
fun TextView.setLinks(
    links: List<Link>,
    @ColorInt linkColor: Int = 0xFF0060FC.toInt(),
    controllerActions: IFieldControllerActions
) {
    // If the current text is null, do nothing
    val currentText = text ?: return
    // SpannableString lets spans be attached. The result only reaches the view through the setText
    // at the end.
    val updatedText = SpannableString(currentText)

    // Sanitize the list to keep only links with a valid text and url defined.
    val sanitizedLinks = links.toMutableList()
    // Links whose string is not in the text are dropped. The contains check is case-sensitive.
    sanitizedLinks.removeAll { link ->
        !((link.url?.isNotBlank() == true)
                && (link.string?.isNotBlank() == true)
                && updatedText.contains(link.string!!))
    }
    // If none of the links are valid, do nothing.
    if (sanitizedLinks.isEmpty()) return

    // movementMethod is replaced on every pass, so the last link in the list decides it for the
    // whole TextView.
    sanitizedLinks.forEach { link ->

        movementMethod = link.getMovementMethodForLink()

        link.getSpanForLink(
            linkColor,
            TDFont(this.typeface ?: TDFonts.regularFont().typeface, this.textSize),
            controllerActions
        )?.let {
            // indexOf finds the first occurrence only. A repeated string gets one span, and two
            // links with the same string both span that range.
            val spanStart = updatedText.indexOf(link.string!!)
            val spanEnd = spanStart + link.string!!.length
            updatedText.setSpan(it, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    // SPANNABLE keeps the spans attached when the text is set.
    setText(updatedText, TextView.BufferType.SPANNABLE)
}

/**
 * The font of this TextView, falling back to the regular font when no typeface is set.
 */
val TextView.tdFont: TDFont
    get() = TDFont(typeface ?: TDFonts.regularFont().typeface, textSize)

/**
 * Two-way binding. Edits are pushed into liveData, and liveData values are written back into the
 * field.
 */
fun EditText.bind(
    lifecycleOwner: LifecycleOwner,
    liveData: MutableLiveData<String>
) {
    var textWatcher: TextWatcher? = null

    // The watcher is added at once when attached, otherwise on the first attach.
    if (ViewCompat.isAttachedToWindow(this)) {
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val current = s.toStringOrEmpty()
                // Equal values are not posted again, so the observer's setText does not start a
                // loop.
                if (current != liveData.value) {
                    liveData.value = current
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) { /* Not required */
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) { /* Not required */
            }
        }
        addTextChangedListener(watcher)
        textWatcher = watcher
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                val watcher = object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        val current = s.toStringOrEmpty()
                        if (current != liveData.value) {
                            liveData.value = current
                        }
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) { /* Not required */
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) { /* Not required */
                    }
                }
                addTextChangedListener(watcher)
                textWatcher = watcher

            }

            override fun onViewDetachedFromWindow(v: View) {
                // The listener removes itself with the watcher on the first detach, so the watcher
                // is added once for this bind.
                removeOnAttachStateChangeListener(this)
                textWatcher?.let { removeTextChangedListener(it) }
            }
        })
    }

    if (!ViewCompat.isAttachedToWindow(this)) {
        textWatcher?.let { removeTextChangedListener(it) }
    } else {
        // While attached, the watcher is removed on the next detach.
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Handled in the other listener
            }

            override fun onViewDetachedFromWindow(v: View) {
                removeOnAttachStateChangeListener(this)
                textWatcher?.let { removeTextChangedListener(it) }
            }
        })
    }

    liveData.observe(lifecycleOwner) {
        // The guard skips setText when the text already matches, which keeps the watcher quiet and
        // the cursor in place.
        if (text?.toString() != it) {
            it?.let { text ->
                setText(text)
                // The cursor is placed after the new text.
                setSelection(if (text.isNotEmpty()) text.length else 0)
            }
        }
    }
}

fun TextView.setTextAlign(textAlign: TextAlign) {
    // The when is an expression, so every TextAlign value must be mapped.
    gravity = when (textAlign) {
        TextAlign.LEFT -> Gravity.START
        TextAlign.CENTER -> Gravity.CENTER
        TextAlign.RIGHT -> Gravity.END
    }
}

fun TextView.setLineHeightCompat(lineHeightPx: Int) {
    TextViewCompat.setLineHeight(this, lineHeightPx)
}

/**
 * Tints every compound drawable of this TextView with [color].
 */
fun TextView.setCompoundDrawablesColorFilter(@ColorInt color: Int) {
    for (drawable in compoundDrawables) {
        // Null drawable slots are skipped. SRC_IN keeps the drawable's shape and replaces its
        // color.
        drawable?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}

fun TextView.setTextOrGone(text: CharSequence?) {
    setText(text)
    // The text is set even when blank. The view is hidden for null, empty or whitespace-only text.
    isVisible = !text.isNullOrBlank()
}
