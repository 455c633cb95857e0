/*
 * Runtime annotation for fields that carries a single int, order, which defaults to 1 when
 * omitted.
 */
package com.ralvalor.framework.validation.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldType {

    public int order() default 1;
}
