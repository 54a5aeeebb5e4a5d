/*
 * Draws an edit text's background as one GradientDrawable with a transparent fill, 18dp corners
 * and a one-density-pixel outline whose colour depends on focus. updateStroke recomputes the
 * outline after each stroke colour setter and after each focus change, so the setters can be
 * called in any order, before or after the view gains focus. The fill colour is set separately and
 * leaves the outline alone.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatEditText;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.utils.extensions.StringUtils;

/**
 * The text field of a chat prompt: a rounded box whose outline takes another colour while it has
 * the focus.
 */
@SuppressLint("ViewConstructor")
public class ChatPromptEditText extends AppCompatEditText
{
    private final GradientDrawable background = new GradientDrawable();
    private final int strokeWidth;
    @ColorInt private int strokeColor = Color.GRAY;
    @ColorInt private int strokeFocusedColor = Color.BLUE;

    public ChatPromptEditText(MainActivity mainAct, String initialText)
    {
        super(mainAct);
        float density = ApiInstance.density;
        // At least 1px, so the outline stays visible when the density rounds to 0 (for example
        // 0.4).
        strokeWidth = Math.max(1, Math.round(density));
        // Radius in pixels: at density 2.0 this is 36px.
        background.setCornerRadius(18 * density);
        background.setColor(Color.TRANSPARENT);
        int horizontal = Math.round(14 * density);
        int vertical = Math.round(8 * density);
        setPadding(horizontal, vertical, horizontal, vertical);
        setBackground(background);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setMaxLines(5);
        // With setMaxLines(5) the box grows with the text up to five lines, then scrolls.
        setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE
                | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setHint(StringUtils.localized("Type a message"));
        // A null text leaves the field empty, so the hint shows.
        if (initialText != null)
            setText(initialText);
        // The view has no focus yet, so this first draw uses strokeColor.
        updateStroke();
    }

    public void setStrokePaintColor(@ColorInt int color)
    {
        strokeColor = color;
        updateStroke();
    }

    public void setStrokePaintFocusedColor(@ColorInt int color)
    {
        strokeFocusedColor = color;
        updateStroke();
    }

    public void setBackgroundFillColor(@ColorInt int color)
    {
        // Only the fill changes; the stroke set by updateStroke stays as it is.
        background.setColor(color);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        // super runs first so that isFocused() already reports the new state when updateStroke
        // reads it.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateStroke();
    }

    private void updateStroke()
    {
        background.setStroke(strokeWidth, isFocused() ? strokeFocusedColor : strokeColor);
    }
}
