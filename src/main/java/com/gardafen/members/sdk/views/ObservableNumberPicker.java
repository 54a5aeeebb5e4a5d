package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.gardafen.members.sdk.ui.Typography;

/**
 * A NumberPicker that tells one listener when the user moves it. {@link #setPosition(int)} moves
 * it from code without telling the listener, so a listener may reposition pickers itself.
 */
public class ObservableNumberPicker extends NumberPicker {

    /** Called after the user has changed the picker's value. */
    public interface OnNumberPickerActionListener {
        void onNumberPickerAction();
    }

    private OnNumberPickerActionListener actionListener;

    public ObservableNumberPicker(Context context) {
        super(context);
        init();
    }

    public ObservableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (actionListener != null && oldVal != newVal) {
                actionListener.onNumberPickerAction();
            }
        });
        applyFont();
    }

    public void setOnNumberPickerActionListener(OnNumberPickerActionListener listener) {
        this.actionListener = listener;
    }

    /** The selected index (the picker's value). */
    public int getPosition() {
        return getValue();
    }

    /** Selects [position] without telling the action listener. */
    public void setPosition(int position) {
        setValue(position);
    }

    /** Applies the input font again, e.g. after the font scale changed. */
    public void onConfigurationChanged() {
        applyFont();
        invalidate();
    }

    private void applyFont() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setTypeface(Typography.Input.DEFAULT.getFont().toTypeface());
            }
        }
    }
}
