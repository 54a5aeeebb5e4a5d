package com.gardafen.members.sdk.utils;

/**
 * A field view that checks its own value.
 */
public interface IFieldValidationHandler extends IErrorHandler {

    boolean isValid();

    /** The message to show when {@link #isValid()} is false. */
    String getFieldErrorMessage();
}
