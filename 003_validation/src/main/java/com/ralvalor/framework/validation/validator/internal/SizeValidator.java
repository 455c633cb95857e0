/*
 * Checks a boxed number against its Size annotation's inclusive range and decimal-place limit,
 * appending the annotation's message or a default naming bounds and precision.
 */
package com.ralvalor.framework.validation.validator.internal;

import com.ralvalor.framework.validation.annotation.Size;
import com.ralvalor.framework.validation.validator.ValidationContext;
import com.ralvalor.framework.validation.validator.ValidationError;
import com.ralvalor.framework.validation.validator.Validator;

import java.math.BigDecimal;

/**
 * {@link Size} 校验器：数值在[min, max]之间，小数位数不超过precision
 */
public class SizeValidator implements Validator<Number> {

    @Override
    public boolean validate(ValidationContext context, Number value) {
        Size size = context.getField().getAnnotation(Size.class);
        // Going through toString keeps a Double 1.234 as exactly 1.234, scale 3, which exceeds
        // precision 2; the double's binary expansion would have far more digits.
        BigDecimal decimal = new BigDecimal(value.toString());
        if (decimal.compareTo(BigDecimal.valueOf(size.min())) >= 0
                && decimal.compareTo(BigDecimal.valueOf(size.max())) <= 0
                && decimal.stripTrailingZeros().scale() <= size.precision()) {
            return true;
        }
        String message = size.message().isEmpty()
                ? "{field}必须在" + size.min() + "到" + size.max() + "之间，且最多" + size.precision() + "位小数" : size.message();
        context.getResult().getErrors().add(new ValidationError(message));
        return false;
    }

    @Override
    public boolean accept(ValidationContext context, Object value) {
        // A String of digits is not accepted here.
        return value instanceof Number;
    }
}
