/*
 * Decides whether a field passes and what to say when it does not. isValid reads the value from
 * the field's view on each call. getFieldErrorMessage prefers a message already set through the
 * inherited error handler over the generated one.
 */
package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.extensions.StringUtils;

import java.util.Collection;
import java.util.Map;

/**
 * Validation of a field whose only rule is "required unless TDFieldOptionIsOptional": the value
 * of the field's view (a {@link FieldValueHandler}) must not be empty.
 */
public class DefaultFieldValidationHandler extends DefaultErrorHandler implements IFieldValidationHandler {

    private final Field field;

    public DefaultFieldValidationHandler(Field field) {
        this.field = field;
    }

    @Override
    public boolean isValid() {
        if (field.params != null && field.params.contains("TDFieldOptionIsOptional")) {
            return true;
        }
        // A view that holds no value has nothing to check, so the field passes.
        if (!(field.view instanceof FieldValueHandler)) {
            return true;
        }
        return !isEmpty(((FieldValueHandler) field.view).getFieldValue());
    }

    @Override
    public String getFieldErrorMessage() {
        // An empty message counts as no message, so the generated text is used instead.
        String message = getErrorMessage();
        if (message != null && !message.isEmpty()) {
            return message;
        }
        String title = Misc.trimAsteriskFromStringEnd(field.title);
        return StringUtils.localized("%s field is missing", title);
    }

    private static boolean isEmpty(Object value) {
        if (value == null) return true;
        // Text of only whitespace counts as empty, so "  " fails; any other non-null type, such as
        // a number or a boolean, counts as filled.
        if (value instanceof CharSequence) return ((CharSequence) value).toString().trim().isEmpty();
        if (value instanceof Collection) return ((Collection<?>) value).isEmpty();
        if (value instanceof Map) return ((Map<?, ?>) value).isEmpty();
        return false;
    }
}
