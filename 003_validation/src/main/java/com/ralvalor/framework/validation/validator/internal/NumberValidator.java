/*
 * Turns the value into text, runs the parser for the annotated type, then reads the same text as a
 * BigDecimal for range and scale; a parse failure in either step makes the value invalid. Failures
 * append the annotation's message or a default built from type, min, optional max and precision.
 */
package com.ralvalor.framework.validation.validator.internal;

import com.ralvalor.framework.validation.annotation.Number;
import com.ralvalor.framework.validation.validator.ValidationContext;
import com.ralvalor.framework.validation.validator.ValidationError;
import com.ralvalor.framework.validation.validator.Validator;

import java.math.BigDecimal;

/**
 * {@link Number} 校验器：文本可解析为type类型，不小于min，max不为0时不大于max，
 * FLOAT和DOUBLE的小数位数不超过precision
 */
public class NumberValidator implements Validator<Object> {

    @Override
    public boolean validate(ValidationContext context, Object value) {
        Number number = context.getField().getAnnotation(Number.class);
        // toString sends a Long or Integer down the same text path as a String.
        if (isValid(number, value.toString())) {
            return true;
        }
        // The maximum is left out of the default when max is 0, the unbounded case.
        String message = number.message().isEmpty()
                ? "{field}必须是" + number.type() + "类型的数值，最小值" + number.min()
                        + (number.max() != 0 ? "，最大值" + number.max() : "") + "，最多" + number.precision() + "位小数"
                : number.message();
        context.getResult().getErrors().add(new ValidationError(message));
        return false;
    }

    private boolean isValid(Number number, String text) {
        try {
            switch (number.type()) {
                case BYTE: Byte.parseByte(text); break;
                case SHORT: Short.parseShort(text); break;
                case INT: Integer.parseInt(text); break;
                case LONG: Long.parseLong(text); break;
                case FLOAT: Float.parseFloat(text); break;
                default: Double.parseDouble(text);
            }
            // Integer types parse only whole numbers, so the scale check bites on FLOAT and DOUBLE.
            BigDecimal decimal = new BigDecimal(text.trim());
            // The trim above is needed because BigDecimal rejects spaces that Float and Double
            // parsing allow; stripTrailingZeros makes "2.0" scale 0, passing precision 1 and max
            // 2, while "1.25" keeps scale 2 and fails.
            return decimal.compareTo(BigDecimal.valueOf(number.min())) >= 0
                    && (number.max() == 0 || decimal.compareTo(BigDecimal.valueOf(number.max())) <= 0)
                    && decimal.stripTrailingZeros().scale() <= number.precision();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean accept(ValidationContext context, Object value) {
        return value instanceof String || value instanceof java.lang.Number;
    }
}
