/*
 * Declares a field-only annotation, kept at runtime so it can be read reflectively, that links the
 * field to LengthValidator through ValidatorConstraint and holds its bounds, message and order.
 */
package com.ralvalor.framework.validation.annotation;

import com.ralvalor.framework.validation.validator.internal.LengthValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字符串长度
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
@ValidatorConstraint(LengthValidator.class)
public @interface Length {
	
	int min() default 0;
	
	// Defaults to Integer.MAX_VALUE, so no tighter upper bound applies unless one is given.
	int max() default Integer.MAX_VALUE;
	
	String message() default "";
	
	/**
	 * 验证顺序
	 */
	int order() default 1;

}
