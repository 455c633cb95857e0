/*
 * Declares a field-only, runtime-retained annotation that links the field to SizeValidator through
 * ValidatorConstraint and holds min and max bounds, a precision value, a message and an order.
 */
package com.ralvalor.framework.validation.annotation;

import com.ralvalor.framework.validation.validator.internal.SizeValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 最大最小值
 * precision 小数点
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
@ValidatorConstraint(SizeValidator.class)
public @interface Size {
	
	int min() default 0;
	
	// With min's default of 0, the default bounds span 0 to Integer.MAX_VALUE.
	int max() default Integer.MAX_VALUE;
	
	int precision() default 0;
	
	String message() default "";
	
	/**
	 * 验证顺序
	 */
	int order() default 1;

}
