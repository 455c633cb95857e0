/*
 * Compares a text value's length with its Length annotation's bounds and, on failure, appends the
 * annotation's message or a default naming both bounds.
 */
package com.ralvalor.framework.validation.validator.internal;

import com.ralvalor.framework.validation.annotation.Length;
import com.ralvalor.framework.validation.validator.ValidationContext;
import com.ralvalor.framework.validation.validator.ValidationError;
import com.ralvalor.framework.validation.validator.Validator;

/**
 * {@link Length} 校验器：字符串长度在[min, max]之间
 */
public class LengthValidator implements Validator<CharSequence> {

    @Override
    public boolean validate(ValidationContext context, CharSequence value) {
        Length length = context.getField().getAnnotation(Length.class);
        // Inclusive both ways: with min 2 and max 5, "x" fails and "pen" passes.
        if (value.length() >= length.min() && value.length() <= length.max()) {
            return true;
        }
        String message = length.message().isEmpty()
                ? "{field}的长度必须在" + length.min() + "到" + length.max() + "之间" : length.message();
        context.getResult().getErrors().add(new ValidationError(message));
        return false;
    }

    @Override
    public boolean accept(ValidationContext context, Object value) {
        // Only CharSequence values are checked; an Integer under Length is skipped.
        return value instanceof CharSequence;
    }
}
