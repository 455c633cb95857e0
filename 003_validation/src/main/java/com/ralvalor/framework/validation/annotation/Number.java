/*
 * Declares a field annotation, kept at runtime, that ties the field to NumberValidator through
 * ValidatorConstraint and carries the numeric kind, long-valued min and max bounds (both
 * defaulting to zero), decimal precision, message and order.
 */
package com.ralvalor.framework.validation.annotation;

import com.ralvalor.framework.validation.validator.internal.NumberValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数值类型校验
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@ValidatorConstraint(NumberValidator.class)
public @interface Number {

    /**
     * 数值类型：byte、short、int、long、float、double
     */
    public NumberType type() default NumberType.INT;

    /**
     * 最小值
     */
    public long min() default 0;

    /**
     * 最大值
     */
    public long max() default 0;

    /**
     * 小数精度
     */
    public int precision() default 0;

    String message() default "";

    int order() default 1;

    /**
     * Names the six Java primitive numeric kinds that type() can select, with INT as the default.
     */
    public enum NumberType {
        BYTE,
        SHORT,
        INT,
        LONG,
        FLOAT,
        DOUBLE;
    }
}
