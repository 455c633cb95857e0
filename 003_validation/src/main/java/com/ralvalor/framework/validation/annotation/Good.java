/*
 * Annotation with no members, kept at runtime and allowed only on fields, so its presence is all
 * it carries.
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
public @interface Good {

}
