package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.data.Field;

/**
 * A field view that holds a value. BaseViewController reads the values of these views to send
 * them with a screen action (under the field's name; a Map value is merged as it is).
 */
public interface FieldValueHandler {

    Field getField();

    Object getFieldValue();

    void setFieldValue(Object value);

    /** Runs when a conditional rule of the screen changes this field. */
    void conditionalFieldAction();

    void onConfigurationChanged();

    /** Space in pixels the view wants below it. */
    int getBottomMargin();
}
