/*
 * Runtime annotation for method parameters that carries validation group names and a fail-fast
 * flag.
 */
package com.ralvalor.framework.validation.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface SpringValid {

    /**
     * Defaults to an empty array, so no groups are named unless given.
     */
    String[] groups() default {};

    /**
     * 失败即中断，默认false
     * 
     * @return
     * @see boolean
     */
    boolean failFast() default false;
}
