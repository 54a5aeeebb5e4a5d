package com.gardafen.members.sdk.utils;

/**
 * Keeps the error status and message of a view that has no error display of its own.
 */
public class DefaultErrorHandler implements IErrorHandler {

    private boolean errorStatus;
    private String errorMessage;

    @Override
    public boolean isErrorStatus() {
        return errorStatus;
    }

    @Override
    public void setErrorStatus(boolean errorStatus) {
        this.errorStatus = errorStatus;
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }
}
