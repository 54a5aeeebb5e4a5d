package com.gardafen.members.sdk.utils;

/**
 * A field view that can show an error state with a message. ScreenFieldsValidator sets the
 * message and the status of every such view of a screen before navigating.
 */
public interface IErrorHandler {

    boolean isErrorStatus();

    void setErrorStatus(boolean errorStatus);

    void setErrorMessage(String errorMessage);

    /** The message last set; views that only show it need not keep it. */
    default String getErrorMessage() {
        return null;
    }
}
